/*
 * Holds the button as a composable lambda value, so it can be handed straight to any slot that
 * takes a () -> Unit composable; its content is SmallAuthenticatorAppLabel.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.utils.ui.theme.Size

/**
 * The Box fixes the outer area to Size.H2, and the TextButton is laid out inside it.
 */
internal val AuthenticatorAppButton: @Composable () -> Unit = {
    Box(modifier = Modifier.size(Size.H2)) {
        TextButton(
            onClick = {

            },
            content = SmallAuthenticatorAppLabel
        )
    }
}
