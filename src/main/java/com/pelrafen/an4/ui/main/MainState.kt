package com.pelrafen.an4.ui.main

import android.graphics.Bitmap
import com.pelrafen.model.cloud.LoginProvider

/** The state of the main screen: the account shown on the profile (only what views.kt reads so far). */
data class MainState(
    val accountIconUrl: String = "",
    val accountIcon: Bitmap? = null,
    val loginProvider: LoginProvider = LoginProvider.Unknown,
) {
    data class ListItem(val id: Long, val title: String, val subtitle: String, val isCloudAccount: Boolean, val isChecked: Boolean)
}
