/*
 * Draws an eye icon that mirrors and flips a password-visibility flag owned by the caller. Because
 * the flag is a shared MutableState, a password field reading the same state changes together with
 * this icon.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.pelrafen.an4.ui.utils.theme.iconz

internal class CloudLoginStraitVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyless remember keeps the first lambda for the life of the composition, so taps always
        // toggle the MutableState captured at that point.
        val action = remember {
            { togglePasswordVisible(passwordVisible) }
        }
        Icon(
            modifier = Modifier.clickable(onClick = action),
            imageVector = if (passwordVisible.value) {
                iconz.Visibility
            } else {
                iconz.VisibilityOff
            },
            contentDescription = null,
        )
    }

    companion object {
        fun togglePasswordVisible(passwordVisible: MutableState<Boolean>) {
            // For example, false becomes true, and the next recomposition swaps VisibilityOff for
            // Visibility.
            passwordVisible.value = passwordVisible.value.not()
        }
    }
}
