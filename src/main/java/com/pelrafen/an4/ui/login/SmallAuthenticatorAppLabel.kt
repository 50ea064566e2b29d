package com.pelrafen.an4.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.theme.Size

/**
 * Smaller variant of AuthenticatorAppLabel, with the icon at Size.S rather than Size.Ms. It is used as
 * the TextButton content in AuthenticatorAppButton.
 */
internal val SmallAuthenticatorAppLabel: @Composable RowScope.() -> Unit = {
    val applyModifier = Modifier.size(Size.S)
    Image(
        painterResource(id = R.drawable.com_azure_authenticator_app_icon), contentDescription = null,
        modifier = applyModifier
    )
    Text(text = stringResource(id = R.string.open_ms_authenticator_app))
}
