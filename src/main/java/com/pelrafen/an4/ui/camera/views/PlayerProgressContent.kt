/*
 * Draws the progress view from the timeline state's current playerProgress value.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.camera.TimelineState

class PlayerProgressContent(
    private val state: TimelineState
) {

    @Composable
    operator fun invoke() {
        ProgressView(state.playerProgress)
    }
}
