/*
 * Password icon from iconz with a null content description, so accessibility services treat it as
 * decorative.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.material.icons.rounded.Password
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.theme.iconz

internal val PasswordIcon:
        @Composable

        () -> Unit = {
    Icon(imageVector = iconz.Password, contentDescription = null)
}
