/*
 * Draws a message as text over a half-transparent, surface-colored, rounded backdrop, for use as
 * content inside an animated-visibility block.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.utils.ui.theme.Margin

class MessageTextOverlay(
    private val message: String,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Padding comes before background, so the margins sit outside the tinted box and the
        // backdrop fits closely around the text.
        Text(
            message, modifier = Modifier
                .padding(horizontal = Margin.l, vertical = Margin.m)
                .background(
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.5f),
                    shape = MaterialTheme.shapes.medium
                ),
        )
    }
}
