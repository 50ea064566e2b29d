/*
 * Shows a paste-or-clear icon for the one-time code. While the view state's code is empty, the
 * icon is a paste-and-go glyph and a tap writes the clipboard text into the model. Once a code
 * exists, the icon becomes a close glyph and a tap resets the model's code to empty. The branching
 * lives in a companion function that the remembered click lambda calls.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ContentPasteGo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager

import com.pelrafen.an4.ui.utils.theme.iconz

internal class CloudLoginOtpMicrosoftIcon(
    private val state: LoginViewState,
    private val clipboardManager: ClipboardManager,
    private val model: LoginModel,
) {
    @Composable
    operator fun invoke() {
        // The lambda is rebuilt only when the state, clipboard or model instance changes.
        val action = remember(state, clipboardManager, model) {
            { pasteOrClearOtp(state, clipboardManager, model) }
        }
        Icon(
            modifier = Modifier.Companion.clickable(onClick = action),
            imageVector = if (state.otpCode.isEmpty()) {
                iconz.ContentPasteGo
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
                // A clipboard without text yields null, which falls back to an empty string.
                model.otpCode = clipboardManager.getText()?.text ?: ""
            } else {
                model.otpCode = ""
            }
        }
    }
}
