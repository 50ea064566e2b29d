/*
 * Row content showing only the R.string.otp_email text, for use inside a RowScope such as a
 * button.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

internal val OtpEmailLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.otp_email))
}
