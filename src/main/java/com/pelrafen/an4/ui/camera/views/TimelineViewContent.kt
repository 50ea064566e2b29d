/*
 * Lays out the timeline in a full-width ConstraintLayout, choosing a narrow or wide constraint set
 * from the incoming minimum width and handing all state, callbacks and the zoom and time holders
 * to the timeline content builder.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState

/**
 * minWidth comes from BoxWithConstraintsScope, so the 600dp split follows this box's incoming
 * constraints rather than the screen; a 480dp-wide box gets the narrow set.
 */
@Composable
internal fun BoxWithConstraintsScope.TimelineViewContent(
    state: TimelineState,
    compact: Boolean,
    hasArchive: Boolean,
    isExport: Boolean,
    interaction: TimelineInteraction,
    ruler: Ruler,
    onTimePickerClick: () -> Unit,
    canZoomIn: MutableState<Boolean>,
    canZoomOut: MutableState<Boolean>,
    time: MutableLongState
) {
    // Layouts narrower than 600dp use their own set of constraints
    val constraintSet =
        if (minWidth < 600.dp) constraintSetNarrow(state, compact)
        else constraintSetWide(state, compact)
    // remember keeps one interaction source across recompositions, and the empty click handler
    // makes taps end at this layout instead of passing to content behind it.
    ConstraintLayout(
        constraintSet = constraintSet,
        modifier = Modifier
            .fillMaxWidth()
            // Consumes clicks without showing an indication
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {}
    ) {
        // The builder's result is invoked by the trailing () inside this layout's content;
        // canZoomIn, canZoomOut and time are passed through unchanged under their delegate
        // parameter names.
        TimelineViewConstraintLayoutContent(
            state = state,
            compact = compact,
            hasArchive = hasArchive,
            isExport = isExport,
            interaction = interaction,
            ruler = ruler,
            onTimePickerClick = onTimePickerClick,
            canZoomInDelegate = canZoomIn,
            canZoomOutDelegate = canZoomOut,
            timeDelegate = time
        )()
    }
}
