/*
 * Renders a TimelineView from the captured timeline state and camera model. The view is extended
 * only when events are shown and the album layout is off. A tap stops playback and then opens the
 * picker dialog.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelrafen.an4.ui.camera.views.TimelineView

internal class TimelineAnimatedContent(
    private val stateTimeline: TimelineState?,
    private val model: CameraModel,
    private val albumLayout: Boolean,
    private val showEvents: MutableState<Boolean>,
    private val showPickerDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(model) {
            // stateTimeline is nullable, so it must be non-null whenever this content is composed,
            // or the !! throws.
            TimelineView(
                state = this@TimelineAnimatedContent.stateTimeline!!,
                isExtended = showEvents.value && !albumLayout,
                interaction = timelineInteraction,
                onClick = {
                    stopPlayback()
                    showPickerDialog.value = true
                }
            )
        }
    }
}
