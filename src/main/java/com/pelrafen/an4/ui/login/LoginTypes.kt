/*
 * Small shared types of the login screens: the login kinds with their titles, the second-factor
 * methods, offered login entries, the pattern a one-time code must match, and what a direct server
 * login returns.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.api.common.IClientBuilder

/** The ways to log in that the screen offers: the phone app hands the TV an account, the cloud, a server. */
enum class LoginType(private val titleId: Int) {
    TV(R.string.login_type_tv), CLOUD(R.string.cloud_login), LOCAL(R.string.local_server);

    /**
     * A getter rather than a stored value, because stringResource can only be called inside a
     * composable.
     */
    val title: String @Composable get() = stringResource(titleId)
}

/** The second factor a cloud login waits for; its ordinal is kept in prefs.otpRequestIndex. */
enum class OtpMethod { None, Email, Microsoft }

/** A login to offer: hint is its title, url the address (a demo server's carries user and password). */
data class Login(val hint: String, val url: String, val email: String = "", val passw: String = "")

/**
 * OTP_FORMAT has no anchors, so a search also finds six digits inside longer text; for example
 * "1234567" yields "123456".
 */
object Cloud {
    /** A one-time password as the cloud sends it. */
    const val OTP_FORMAT = "[0-9]{6}"
}

/** A server that answered a direct login: its client, its version text and its clock. */
data class DirectConnection(val client: IClientBuilder.DirectClient, val license: String, val time: Long)

/** The prefilled logins of the debug lists: this build ships none. */
fun getDefaultCloudLogins(): List<Login> = emptyList()

fun getDefaultDirectLogins(): List<Login> = emptyList()
