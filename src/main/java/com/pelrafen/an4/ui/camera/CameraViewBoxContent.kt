/*
 * Lays out the camera screen's box content from the box's measured size. That size decides whether
 * the edit tools, the events panel and the slider fit. CameraViewBoxContent holds every shared
 * state object; when it is invoked inside a BoxWithConstraints, it derives size flags and starts
 * effects that keep the edit and events state within those limits. It then hands everything to
 * CameraViewBoxContentLayout, which chooses an album or portrait arrangement and delegates drawing
 * to CameraViewConstraintContent. The pixel and Dp helpers convert measured bounds using the raw
 * density factor.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.an4.utils.dewarper.DewarpView
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Takes every state object as a constructor field, so invoke needs only the box scope; the effects
 * read and write these states, and the layout receives them unchanged.
 */
internal class CameraViewBoxContent(
    private val stateEdit: CameraEditState,
    private val model: CameraModel,
    private val stateEvents: CameraEventsState,
    private val fullscreen: MutableState<Boolean>,
    private val showEvents: MutableState<Boolean>,
    private val contentBounds: MutableState<Rect>,
    private val contentHeight: MutableState<Dp>,
    private val showFilter: MutableState<Boolean>,
    private val eventsModel: CameraEventsModel,
    private val stateTimeline: TimelineState,
    private val stateCamera: CameraViewState,
    private val isTvMode: Boolean,
    private val vlcVideoView: VideoView,
    private val exoVideoView: VideoView,
    private val context: Context,
    private val dewarpView: DewarpView,
    private val vmdaZone: MutableState<Rect?>,
    private val vmdaLine: MutableState<Pair<Offset, Offset>?>,
    private val vmdaLineDirections: MutableState<Pair<Boolean, Boolean>?>,
    private val vmdaTransition: MutableState<Pair<Rect, Rect>?>,
    private val cameraId: String,
    private val showPickerDialog: MutableState<Boolean>,
    private val activeAlarms: State<List<AlarmEvent>>,
    private val detailEvent: MutableState<AlarmEvent?>
) {
    /**
     * As an operator, an instance is called like a composable function with the box scope; each
     * recomposition recomputes the size flags from the current constraints.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        val height = scope.maxHeight
        val width = scope.maxWidth
        // Height over Size.h3 gives room for the tools; width over Size.h5 allows editing at all,
        // and anything narrower counts as the small form.
        val isTallEnough = height > Size.h3
        val isMinSizeForEdit = width > Size.h5
        val isSmallForm = !isMinSizeForEdit
        // remember fetches the preferences once while this content stays in composition, not on
        // every recomposition.
        val preferences = remember { App.component.prefs() }
        // Events are opened automatically only in active events edit mode, outside fullscreen,
        // when either dimension is large enough, and when the preferences are not in TV mode.
        val needUpdateEvents = stateEdit.isActivated
                && stateEdit.isEvents
                && !fullscreen.value
                && (isTallEnough || isMinSizeForEdit)
                && !preferences.tvMode
        // Raw pixels-per-dp factor, used by the toDp and toPx helpers below.
        val density = LocalDensity.current.density

        // adapt the edit tools to the available size
        LaunchedEffect(isTallEnough, isMinSizeForEdit) {
            if (!isMinSizeForEdit) {
                stateEdit.clear()
            }
            // Passes true or false when the box is wide enough (for example, wide but at most h3
            // tall gives false) and null when it is too narrow.
            stateEdit.forceShowTools(if (isMinSizeForEdit) isTallEnough else null)

            // Index 0 is the value current when collection starts, so only a later change to
            // inactive turns the filter off; an edit mode that starts inactive leaves the filter
            // alone.
            snapshotFlow { stateEdit.isActivated }.distinctUntilChanged().collectIndexed { index, activated ->
                if (index > 0 && !activated) {
                    stateEdit.isFilter.value = false
                }
            }
        }

        // show events when the edit mode allows it
        LaunchedEffect(needUpdateEvents) {
            // This effect only ever shows events; hiding happens in the layout's size effect.
            if (needUpdateEvents) {
                showEvents.value = true
            }
        }

        // sync the events panel with the content size
        LaunchedEffect(showEvents.value, isMinSizeForEdit) {
            stateEvents.showEvents = showEvents.value
            // Measured bounds are in pixels; the height is skipped while it is not finite, which
            // keeps the previous maximum.
            val y = contentBounds.value.height
            if (y.isFinite()) {
                // Example: content height 600dp and bounds height 630px at density 2.1 give 600 −
                // 300 = 300.
                stateEvents.maxContentHeight =
                    (contentHeight.value.value - y.toDp(density).value).toInt()
            }
            // In events mode, filter visibility follows showFilter.
            if (stateEdit.isEvents) {
                stateEdit.isFilter.value = showFilter.value
            }
        }

        ConstraintLayout(Modifier.fillMaxSize()) {
            CameraViewBoxContentLayout(
                isMinSizeForEdit = isMinSizeForEdit,
                scope = scope,
                isSmallForm = isSmallForm,
                stateEdit = stateEdit,
                eventsModel = eventsModel,
                model = model,
                stateTimeline = stateTimeline,
                stateCamera = stateCamera,
                stateEvents = stateEvents,
                isTvMode = isTvMode,
                showEvents = showEvents,
                contentHeight = contentHeight,
                density = density,
                fullscreen = fullscreen,
                vlcVideoView = vlcVideoView,
                exoVideoView = exoVideoView,
                contentBounds = contentBounds,
                showFilter = showFilter,
                context = context,
                dewarpView = dewarpView,
                vmdaZone = vmdaZone,
                vmdaLine = vmdaLine,
                vmdaLineDirections = vmdaLineDirections,
                vmdaTransition = vmdaTransition,
                cameraId = cameraId,
                showPickerDialog = showPickerDialog,
                isTallEnough = isTallEnough,
                activeAlarms = activeAlarms,
                detailEvent = detailEvent,
            )
        }

    }
}

/** Converts pixels measures to Dp measures. */
internal fun Float.toDp(density: Float) = (this / density).dp

/** Converts Dp measures to pixels measures. */
internal fun Float.toPx(density: Float) = this * density

/**
 * Converts through the Dp's float value, so 10.dp at density 3 gives 30f.
 */
internal fun Dp.toPx(density: Float) = value.toPx(density)

/**
 * The camera screen's layout: album (events beside the video) in a wide box with room for the
 * edit tools, else portrait; the events panel leaves with its room and takes events mode along.
 */
@Composable
internal fun ConstraintLayoutScope.CameraViewBoxContentLayout(
    isMinSizeForEdit: Boolean,
    scope: BoxWithConstraintsScope,
    isSmallForm: Boolean,
    stateEdit: CameraEditState,
    eventsModel: CameraEventsModel,
    model: CameraModel,
    stateTimeline: TimelineState,
    stateCamera: CameraViewState,
    stateEvents: CameraEventsState,
    isTvMode: Boolean,
    showEvents: MutableState<Boolean>,
    contentHeight: MutableState<Dp>,
    density: Float,
    fullscreen: MutableState<Boolean>,
    vlcVideoView: VideoView,
    exoVideoView: VideoView,
    contentBounds: MutableState<Rect>,
    showFilter: MutableState<Boolean>,
    context: Context,
    dewarpView: DewarpView,
    vmdaZone: MutableState<Rect?>,
    vmdaLine: MutableState<Pair<Offset, Offset>?>,
    vmdaLineDirections: MutableState<Pair<Boolean, Boolean>?>,
    vmdaTransition: MutableState<Pair<Rect, Rect>?>,
    cameraId: String,
    showPickerDialog: MutableState<Boolean>,
    isTallEnough: Boolean,
    activeAlarms: State<List<AlarmEvent>>,
    detailEvent: MutableState<AlarmEvent?>,
) {
    // Album layout needs edit room and a landscape box; for example, 800×400dp with h5 below 800
    // gives album.
    val albumLayout = isMinSizeForEdit && scope.maxWidth > scope.maxHeight
    // The slider needs both the height above h3 and the width above h5.
    val hasPlaceForSlider = isTallEnough && !isSmallForm
    // Re-syncs the events state each time the panel is shown or hidden.
    LaunchedEffect(showEvents.value) {
        syncEventsState(stateEdit, stateEvents, model, showEvents, contentBounds, density, contentHeight, showFilter)
    }
    LaunchedEffect(hasPlaceForSlider, albumLayout) {
        // When there is neither slider room nor album layout, the events are dealt with first and
        // the edit mode second, each told what room remains.
        hideEventsWithoutBottomViews(hasPlaceForSlider || albumLayout, showEvents)
        resetEditModeWithoutSlider(hasPlaceForSlider, albumLayout, stateEdit, model)
    }
    // Arguments are positional and must follow the constructor's order; !albumLayout is passed as
    // the portrait flag, and the built content is invoked at once with ().
    CameraViewConstraintContent(
        this, albumLayout, scope, !albumLayout, stateEdit, eventsModel, model, stateTimeline, stateCamera, stateEvents,
        isTvMode, showEvents, contentHeight, density, fullscreen, vlcVideoView, exoVideoView, contentBounds, showFilter,
        context, dewarpView, vmdaZone, vmdaLine, vmdaLineDirections, vmdaTransition, cameraId, showPickerDialog,
        hasPlaceForSlider, activeAlarms, detailEvent,
    )()
}
