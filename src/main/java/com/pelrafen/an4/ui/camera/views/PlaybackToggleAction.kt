/*
 * Toggles playback, stopping it when the timeline reports playing and starting it otherwise, so
 * one control serves both actions.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState

class PlaybackToggleAction(
    private val state: TimelineState,
    private val interaction: TimelineInteraction
) : () -> Unit {

    override fun invoke() {
        if (state.isPlaying) interaction.stopPlayback()
        else interaction.startPlayback()
    }
}
