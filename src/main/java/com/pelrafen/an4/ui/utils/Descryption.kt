/*
 * Turns a connection failure into the string resource to show for it. Reasons not listed fall back
 * to the generic connect error, and OTP yields 0, so a caller that resolves the id has to skip 0.
 */
package com.pelrafen.an4.ui.utils

import androidx.annotation.StringRes
import com.pelrafen.an4.R
import com.pelrafen.api.util.ConnectionError

/** The text of a failed connection's reason; 0 where it has none (OTP: the form shows it). */
@StringRes
fun descryption(error: ConnectionError): Int = when (error.reason) {
    ConnectionError.Reason.HOST -> R.string.error_host
    ConnectionError.Reason.AUTH -> R.string.error_auth
    ConnectionError.Reason.NAME -> R.string.error_name_busy
    ConnectionError.Reason.VERSION -> R.string.error_version
    ConnectionError.Reason.PASSW_EMPTY -> R.string.error_password_empty
    ConnectionError.Reason.OFFLINE -> R.string.no_connection
    ConnectionError.Reason.OTP -> 0
    else -> R.string.error_connect
}
