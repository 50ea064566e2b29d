/*
 * Lays out a top-start column holding a single SearchButton. The button's action sets showEvents,
 * clears showFilter and refreshes eventsModel. That action is remembered per eventsModel instance,
 * so recompositions reuse it and only a new model creates a fresh one. Both MutableState holders
 * belong to the caller, which reacts to the flags the action changes.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.SearchButton

@Composable
internal fun AnimatedVisibilityScope.CameraViewEventsColumn(
    eventsModel: CameraEventsModel,
    showEvents: MutableState<Boolean>,
    showFilter: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchButton(
            remember(eventsModel) {
                CameraViewShowEventsAction(
                    eventsModel = eventsModel,
                    showEvents = showEvents,
                    showFilter = showFilter
                )
            }
        )
    }
}
