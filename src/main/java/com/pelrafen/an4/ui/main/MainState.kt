/*
 * Immutable snapshot that MainModel replaces with copy on every change; an id of -1 means none and
 * is tested through valid().
 */
package com.pelrafen.an4.ui.main

import android.graphics.Bitmap
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.model.cloud.LoginProvider
import com.pelrafen.utils.ui.Loading

/** The state of the main screen: the account and server on the profile, the other accounts, the cloud domains, the TVs nearby. */
data class MainState(
    val loading: Boolean = false,
    val title: String = "",
    val version: String = "",
    val address: String = "",
    val cloudUrl: String = "",
    val accountIconUrl: String = "",
    val accountIcon: Bitmap? = null,
    val loginProvider: LoginProvider = LoginProvider.Unknown,
    val cloudId: Long = -1,
    val serverId: Long = -1,
    val accounts: List<ListItem> = emptyList(),
    val cloudDomains: List<ListItem> = emptyList(),
    val domainsStatus: Loading = Loading.Idle,
    val androidTvConnections: List<ListItemTV> = emptyList(),
    /** The screens of the navigation, each with its access on the current server. */
    val navItems: List<NavTarget> = emptyList(),
    val exportString: String = "",
) {
    /**
     * True when a cloud account is selected, that is, when cloudId isn't -1.
     */
    fun isCloudAccount() = cloudId.valid()

    /**
     * One row in the accounts or domains list; id is a server, account or domain id, depending on
     * isCloudAccount and which list holds the row.
     */
    data class ListItem(
        val id: Long,
        val title: String = "",
        val subtitle: String = "",
        val isCloudAccount: Boolean = false,
        val isChecked: Boolean = false,
        val isEnabled: Boolean = true,
    ) {
        // A short form for a row known only by id and kind, left untitled, unchecked and enabled.
        constructor(id: Long, isCloud: Boolean) : this(id, isCloudAccount = isCloud)
    }

    /** An Android TV found on the network; url is its login receiver (MyHttpServer). */
    data class ListItemTV(val name: String, val url: String)
}

/** Prefs keep -1 for "none". */
fun Long.valid() = this != -1L
