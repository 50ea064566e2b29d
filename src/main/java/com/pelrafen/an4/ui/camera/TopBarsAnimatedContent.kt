/*
 * Renders the top bars from camera, event and alarm state, and turns their callbacks into writes
 * to shared MutableState flags and the events model. Tapping alerts selects the active alarm with
 * the largest dateUtc as the detail event, or null when no alarms are active. The
 * picture-in-picture action builds parameters from the camera name and the current content bounds.
 * It enters PIP only when those parameters are non-null and the context is an Activity. The filter
 * action always shows the events panel, and a chosen search type goes straight to eventsModel.
 */
package com.pelrafen.an4.ui.camera

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.model.AlarmEvent
import timber.log.Timber

internal class TopBarsAnimatedContent(
    private val stateEvents: CameraEventsState,
    private val hasPlaceForSlider: Boolean,
    private val albumLayout: Boolean,
    private val model: CameraModel,
    private val activeAlarms: State<List<AlarmEvent>>,
    private val context: Context,
    private val stateCamera: CameraViewState,
    private val eventsModel: CameraEventsModel,
    private val detailEvent: MutableState<AlarmEvent?>,
    private val contentBounds: MutableState<Rect>,
    private val fullscreen: MutableState<Boolean>,
    private val showEvents: MutableState<Boolean>,
    private val showFilter: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Search is enabled when there is room for the slider or the album layout is on. For the
        // filter toggle, a closed filter opens. An open filter stays open if the events panel was
        // hidden, and closes only when the panel was already shown.
        TopBars(
            model = model,
            alertsCount = activeAlarms.value.size,
            searchEnabled = hasPlaceForSlider || albumLayout,
            searchType = stateEvents.searchType,
            searchTypes = stateEvents.availableTypes,
            onClickAlerts = {
                detailEvent.value = activeAlarms.value.maxByOrNull { it.dateUtc }
            },
            onPipCalled = {
                val pipParams = makePipParams(
                    context,
                    stateCamera.name,
                    contentBounds.value.toRect()
                )

                Timber.i("enter PIP mode. contentBounds=${contentBounds.value}")

                if (pipParams != null && context is Activity) {
                    // A failure to enter PIP is caught and logged, and fullscreen is left as it
                    // was.
                    try {
                        context.enterPictureInPictureMode(pipParams)
                        // Reached only after enterPictureInPictureMode returns without throwing.
                        fullscreen.value = true
                    } catch (e: Exception) {
                        Timber.e(e, "Error enter PIP mode")
                    }
                }
            },
            onFilter = {
                // Opens the filter, or closes it when the events panel is already shown
                showFilter.value =
                    !showEvents.value && showFilter.value
                            || !showFilter.value
                showEvents.value = true
            },
            onEventSearchType = {
                eventsModel.searchType = it
            }
        )
    }
}
