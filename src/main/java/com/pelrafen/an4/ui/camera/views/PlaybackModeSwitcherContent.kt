/*
 * Renders a two-icon switch between archive and live playback that reflects the timeline's
 * isArchive flag and hands every toggle to the timeline interaction.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Voicemail
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.TwoStateIconSwitcher

class PlaybackModeSwitcherContent(
    private val state: TimelineState,
    private val interaction: TimelineInteraction
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The switch is enabled only when the mode it would move to is both allowed and present:
        // from archive it needs accessLive and hasLive, and from live it needs accessArchive and
        // hasArchive.
        TwoStateIconSwitcher(
            currentState = state.isArchive,
            icon1 = iconz.Voicemail,
            icon2 = iconz.Videocam,
            enable = ((state.isArchive && state.accessLive && state.hasLive)
                    || (!state.isArchive && state.accessArchive && state.hasArchive)),
            onStateChange = interaction::switchPlaybackModeTo
        )
    }
}
