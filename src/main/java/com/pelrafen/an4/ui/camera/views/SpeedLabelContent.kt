/*
 * Draws the timeline's speed text as one centered, single-line label inside a Box, using the
 * theme's bodyLarge style and onBackground color.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.utils.ui.theme.Font

class SpeedLabelContent(
    private val state: TimelineState
) {

    @Composable
    operator fun invoke(scope: BoxScope) = with(scope) {
        Text(
            modifier = Modifier.align(Alignment.Center),
            style = MaterialTheme.typography.bodyLarge,
            text = state.speed,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = Font.mx,
            maxLines = 1
        )
    }
}
