/*
 * Builds the filter controls for face image search: a time interval, a camera multiselect and a
 * similarity threshold. Each control reads its current value from EventsState or ImageSearchState
 * and writes user changes back through FaceModel rather than updating those states itself. An
 * apply button, calling onApply, is shown only when the events state reports changes and an image
 * has been chosen.
 */
package com.pelrafen.an4.ui.search.face

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.search.ImageSearchState
import com.pelrafen.an4.ui.utils.events.FilterCount
import com.pelrafen.an4.ui.utils.events.FilterDialogMutliselectList
import com.pelrafen.an4.ui.utils.events.FilterTimeInterval
import com.pelrafen.an4.ui.utils.theme.iconz
import kotlin.math.roundToInt

/**
 * Called as a composable from inside a column, so the caller's ColumnScope is passed in to allow
 * column-specific alignment.
 */
internal class FaceFilterViewFilterContent(
    private val state: EventsState,
    private val model: FaceModel,
    private val imageSearchState: ImageSearchState,
    private val onApply: () -> Unit,
) {
    @Composable
    operator fun invoke(filterLayout: ColumnScope) {
        // The arrows step from state.currentInterval, the value shown, so prev() and next() always
        // move one step from what the user sees.
        FilterTimeInterval(
            value = state.currentInterval,
            onValueChange = { model.filterInterval = it },
            onLeft = { model.filterInterval = state.currentInterval.prev() },
            onRight = { model.filterInterval = state.currentInterval.next() },
        )

        // Both callbacks turn a list index back into state.cameras[index], so items must keep the
        // same order as state.cameras. An empty selection shows the all-cameras label with the
        // total, while 2 chosen out of 5 shows "2 / 5".
        FilterDialogMutliselectList(
            icon = iconz.Videocam,
            label = R.string.cameras,
            value = if (imageSearchState.selectedCameraIds.isEmpty()) {
                "${stringResource(R.string.all_cameras)} (${state.cameras.size})"
            } else {
                "${imageSearchState.selectedCameraIds.size} / ${state.cameras.size}"
            },
            items = state.cameras.map { cameraInfo ->
                if (cameraInfo.active) cameraInfo.name else {
                    "${cameraInfo.name} (${stringResource(R.string.not_active)})"
                }
            },
            isSelected = { index -> state.cameras[index].id in imageSearchState.selectedCameraIds },
            action = { index, checked -> model.onCameraChosen(state.cameras[index].id, checked) },
        )

        // Similarity threshold is shown in percent, stored as a fraction.
        FilterCount(
            icon = iconz.Face,
            label = R.string.sim_threshold,
            value = (imageSearchState.accuracy * 100f).roundToInt(),
            format = { "$it%" },
            onValueChange = { model.accuracy = it / 100f },
        )

        // AnimatedVisibility and align are called in the column's scope, which align needs in
        // order to center the button horizontally.
        filterLayout.AnimatedVisibility(
            visible = state.hasChanges && imageSearchState.image != null,
            modifier = with(filterLayout) { Modifier.align(Alignment.CenterHorizontally) },
        ) {
            Button(
                onClick = { onApply() },
                shape = MaterialTheme.shapes.medium,
            ) { Text(stringResource(R.string.apply_settings)) }
        }
    }
}
