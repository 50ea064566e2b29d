/*
 * Picks the editor from stateEvents.searchType and routes its drag results into one of four
 * caller-owned MutableState holders. The three area types share vmdaZone. Each callback is created
 * once with remember and writes a new value into its holder: a Rect, an Offset pair, a Boolean
 * pair or a Rect pair. Callers therefore recompose on each edit. Switching type leaves the other
 * holders untouched, so they keep their last values.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.an4.ui.utils.draggables.DraggableFrame
import com.pelrafen.an4.ui.utils.draggables.DraggableLine
import com.pelrafen.an4.ui.utils.draggables.DraggableTwoFrames
import com.pelrafen.model.SearchType

// Shows the draggable VMDA editor that matches the selected search type
@Composable
internal fun AnimatedVisibilityScope.CameraViewVmdaOverlay(
    stateEvents: CameraEventsState,
    vmdaZone: MutableState<Rect?>,
    vmdaLine: MutableState<Pair<Offset, Offset>?>,
    vmdaLineDirections: MutableState<Pair<Boolean, Boolean>?>,
    vmdaTransition: MutableState<Pair<Rect, Rect>?>
) {
    // Search types without a matching branch render nothing and leave all four holders as they
    // were.
    when (stateEvents.searchType) {
        SearchType.moving, SearchType.staying, SearchType.many -> {
            val onZoneChange = remember { { zone: Rect -> vmdaZone.value = zone } }
            DraggableFrame(onChange = onZoneChange)
        }
        SearchType.line -> {
            val onLineChange = remember {
                { start: Offset, end: Offset -> vmdaLine.value = Pair(start, end) }
            }
            val onDirectionsChange = remember {
                { first: Boolean, second: Boolean -> vmdaLineDirections.value = Pair(first, second) }
            }
            // Endpoints and direction flags come through separate callbacks, so vmdaLine and
            // vmdaLineDirections update independently.
            DraggableLine(onChange = onLineChange, onDirectionsChange = onDirectionsChange)
        }
        SearchType.transition -> {
            val onTransitionChange = remember {
                { from: Rect, to: Rect -> vmdaTransition.value = Pair(from, to) }
            }
            DraggableTwoFrames(onChange = onTransitionChange)
        }
        else -> {}
    }
}
