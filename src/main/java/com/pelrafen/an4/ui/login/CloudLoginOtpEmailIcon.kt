/*
 * Renders a tappable icon next to the one-time code field that either pastes or clears the code.
 * When the view state's code is empty, it shows a paste glyph and a tap copies the clipboard text
 * into the model. Otherwise it shows a close glyph and a tap blanks the model's code. The tap
 * logic sits in a companion function, so the remembered lambda just forwards to it.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager

import com.pelrafen.an4.ui.utils.theme.iconz

internal class CloudLoginOtpEmailIcon(
    private val state: LoginViewState,
    private val clipboardManager: ClipboardManager,
    private val model: LoginModel,
) {
    @Composable
    operator fun invoke() {
        // Keyed on all three inputs, so the same handler survives recompositions until one of them
        // is replaced.
        val action = remember(state, clipboardManager, model) {
            { pasteOrClearOtp(state, clipboardManager, model) }
        }
        Icon(
            modifier = Modifier.Companion.clickable(onClick = action),
            imageVector = if (state.otpCode.isEmpty()) {
                iconz.ContentPaste
            } else {
                iconz.Close
            },
            contentDescription = null,
        )
    }

    companion object {
        fun pasteOrClearOtp(
            state: LoginViewState,
            clipboardManager: ClipboardManager,
            model: LoginModel,
        ) {
            if (state.otpCode.isEmpty()) {
                // When the clipboard has no text, getText gives null and the model receives an
                // empty string instead.
                model.otpCode = clipboardManager.getText()?.text ?: ""
            } else {
                model.otpCode = ""
            }
        }
    }
}
