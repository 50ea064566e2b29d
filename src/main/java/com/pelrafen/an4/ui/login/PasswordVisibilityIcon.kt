/*
 * Draws a clickable eye icon that shows and flips a password-visibility flag. The caller owns the
 * MutableState, so a toggle here recomposes this icon and anything else that reads the same state.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.utils.theme.Iconz

/**
 * Inverts the flag in place, so each click switches between true and false.
 */
private fun togglePasswordVisible(passwordVisible: MutableState<Boolean>) {
    passwordVisible.value = !passwordVisible.value
}

private class PasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Icon(
            imageVector = if (passwordVisible.value) {
                Iconz.Visibility
            } else {
                Iconz.VisibilityOff
            },
            contentDescription = null,
            modifier = Modifier
                .clickable { togglePasswordVisible(passwordVisible) }
        )
    }
}
