/*
 * Keeps the events-related state consistent with the events panel's visibility. While events are
 * shown it records the content height in dp. It clears the model's edit mode when events editing
 * is active but the panel is hidden.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import timber.log.Timber

internal suspend fun syncEventsState(
    stateEdit: CameraEditState,
    stateEvents: CameraEventsState,
    model: CameraModel,
    showEventsState: MutableState<Boolean>,
    contentBoundsState: MutableState<Rect>,
    density: Float,
    contentHeightState: MutableState<Dp>,
    showFilterState: MutableState<Boolean>
) {
    Timber.i("fei showEvents=${showEventsState.value}")
    // contentBoundsState's height is converted with the given density through toDp before it is
    // stored as the content height.
    if (showEventsState.value) {
        contentHeightState.value =
            contentBoundsState.value.height.toDp(
                density
            )
    }
    // Edit mode survives when events are shown, or when the search type is VMDA and the filter is
    // open. Any other hidden-panel case with events editing active resets it.
    if (
        !showEventsState.value
        && stateEdit.isEvents
        && (!stateEvents.searchType.isVmda
                || !showFilterState.value)
    ) {
        model.editMode(null)
    }
}
