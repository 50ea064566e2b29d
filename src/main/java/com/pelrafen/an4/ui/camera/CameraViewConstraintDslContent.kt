/*
 * Lays out the camera screen inside a ConstraintLayout: a zoomable video card, the events list, a
 * header, the bottom controls and overlays for dewarp, VMDA, PTZ, neighbor navigation, loading and
 * access hints. The caller passes in every state holder, and invoke creates one reference per
 * child and links each child to the parent, the card or the header. backgroundCardRef, the header,
 * is the top anchor for the card and the labels, and centered overlays follow cardRef. The shared
 * MutableState values (showEvents, fullscreen, showFilter, contentBounds) are read here and also
 * written by callbacks and children, so changing one reshapes the layout on the next
 * recomposition. contentBounds is set by each video AndroidView when it is laid out and is read by
 * the VMDA overlay, the PTZ map and the header.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.camera.views.FpsView
import com.pelrafen.an4.ui.camera.views.WatermarkView
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.an4.ui.cameraEvents.CameraEventsView
import com.pelrafen.an4.utils.dewarper.DewarpView
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.ZoomView2
import com.pelrafen.utils.ui.theme.Size

/**
 * Content of the camera screen's ConstraintLayout, laid out in [scope].
 */
private class CameraViewConstraintDslContent(
    private val scope: ConstraintLayoutScope,
    private val albumLayout: Boolean,
    private val boxScope: BoxWithConstraintsScope,
    private val portraitLayout: Boolean,
    private val stateEdit: CameraEditState,
    private val eventsModel: CameraEventsModel,
    private val model: CameraModel,
    private val stateTimeline: TimelineState,
    private val stateCamera: CameraViewState,
    private val stateEvents: CameraEventsState,
    private val isTvMode: Boolean,
    private val showEvents: MutableState<Boolean>,
    private val contentHeight: MutableState<Dp>,
    private val density: Float,
    private val fullscreen: MutableState<Boolean>,
    private val vlcVideoView: VideoView?,
    private val exoVideoView: VideoView?,
    private val contentBounds: MutableState<Rect>,
    private val showFilter: MutableState<Boolean>,
    private val context: Context,
    private val dewarpView: DewarpView,
    private val vmdaZone: MutableState<Zone>,
    private val vmdaLine: MutableState<Line>,
    private val vmdaLineDirections: MutableState<LineDirections?>,
    private val vmdaTransition: MutableState<Transition?>,
    private val cameraId: String,
    private val showPickerDialog: MutableState<Boolean>,
    private val hasPlaceForSlider: Boolean,
    private val activeAlarms: State<Set<Event>?>,
    private val detailEvent: MutableState<Event?>
) {
    /**
     * Reads the shared states directly, so any change to showEvents, fullscreen, showFilter or the
     * state objects recomposes and relinks every child below.
     */
    @Composable
    operator fun invoke() {
        // with(scope) makes constrainAs, createRefs and the link helpers available to the
        // children. Each constrained child below uses its own reference from the destructured
        // list.
        with(scope) {
            // Children are drawn in call order, so the controls and overlays declared after the
            // card draw over the video.
            val (
                cardRef,
                backgroundCardRef,
                dewarpRef,
                fpsRef,
                vmdaRef,
                mapRef,
                ptzRef,
                eventRef,
                gotoRef,
                statusRef,
                archiveRef,
                loadingRef,
                headerRef,
                footerRef,
                eventsTitleRef,
            ) = scope.createRefs()

            // In album layout, showing events narrows the card by Size.h3, and the events view
            // takes that strip on the right.
            val maxWidth = when {
                // animateDpAsState eases between the two widths, so toggling showEvents slides the
                // card's right edge instead of jumping. In other layouts the width follows the box
                // at once.
                albumLayout -> {
                    animateDpAsState(if (showEvents.value) boxScope.maxWidth - Size.h3 else boxScope.maxWidth).value
                }
                else -> {
                    boxScope.maxWidth
                }
            }

            // In portrait layout, showing events shrinks the card to contentHeight, leaving room
            // for the events view below it.
            val maxHeight = when {
                // contentHeight is read on each composition, so a new value set by the caller
                // becomes a new animation target while events are shown.
                portraitLayout -> {
                    animateDpAsState(if (showEvents.value) contentHeight.value else boxScope.maxHeight).value
                }
                else -> {
                    boxScope.maxHeight
                }
            }

            // Tapping the card toggles fullscreen. Zoom gestures are enabled only when no edit
            // mode is active and the events list is hidden. In dewarp mode the video is shifted
            // right by a full box width (for example 360dp at density 3 gives 1080px), which moves
            // it out of view while the dewarp view is shown over the card.
            ZoomView2(
                Modifier
                    .constrainAs(cardRef) {
                        // The card hangs from the header's bottom, so it follows the header as it
                        // slides away in fullscreen.
                        top.linkTo(backgroundCardRef.bottom)
                        start.linkTo(parent.start)
                        // While events are shown in album layout the card stays pinned to the
                        // start, so the freed width opens up only on the right.
                        if (!albumLayout || !showEvents.value) {
                            end.linkTo(parent.end)
                        }
                        // The fixed sizes come from the animated values and the box's constraints,
                        // not from the video's content, so the card keeps its size while the
                        // stream changes.
                        width = Dimension.value(maxWidth)
                        height = Dimension.value(maxHeight)
                    }
                    .graphicsLayer(
                        translationX = when {
                            // px = dp * density
                            stateEdit.isDewarp() -> boxScope.maxWidth.value * density
                            else -> 0f
                        }
                    ),
                { fullscreen.value = !fullscreen.value },
                !stateEdit.isActivated() && !showEvents.value,
            ) { _, _, _ ->
                listOfNotNull(vlcVideoView, exoVideoView).forEach { videoView ->
                    AndroidView(
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            contentBounds.value = coordinates.boundsInParent()
                        },
                        factory = { videoView }
                    )
                }
            }

            // The events view sits to the right of the card in album layout and below it
            // otherwise.
            CameraEventsView(
                Modifier
                    .constrainAs(eventsTitleRef) {
                        if (albumLayout) {
                            start.linkTo(cardRef.end)
                            end.linkTo(parent.end)
                            top.linkTo(parent.top)
                        } else {
                            top.linkTo(cardRef.bottom)
                            centerHorizontallyTo(parent)
                        }
                    }
                    .widthIn(min = Size.h3, max = Size.h5),
                eventsModel,
                showFilter.value,
                { model.perform(CameraAction.OnSearchEventsClicked(it)) },
                { showFilter.value = false }
            )

            // Animates toward the new delay over twice that delay. For example, going from 0 to
            // 4000 ms takes 8000 ms, so the header ring is at 0.5 after 4 s.
            val delay = animateIntAsState(
                targetValue = stateTimeline.restartVideoDelay,
                animationSpec = tween(
                    durationMillis = stateTimeline.restartVideoDelay * 2,
                    easing = LinearEasing
                )
            )

            // The countdown appears only for restart delays above 3000 ms. A delay of 3000 ms
            // shows nothing, while 4000 ms shows the ring and "4".
            AnimatedVisibility(
                modifier = Modifier.constrainAs(headerRef) {
                    // It hangs below the header, like the card, so it sits at the top edge of the
                    // video.
                    top.linkTo(backgroundCardRef.bottom)
                    centerHorizontallyTo(parent)
                },
                visible = stateTimeline.restartVideoDelay > 3000,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically()
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // When the animation starts from an earlier nonzero delay, the ring starts
                    // partly filled. For example, going from 2000 to 4000 ms starts at 2000/4000 =
                    // 0.5 and reaches 1 when the animation ends.
                    ProgressIndicator(progress = delay.value / stateTimeline.restartVideoDelay.toFloat())
                    // Seconds are truncated by integer division, so 4500 ms is shown as 4.
                    Text(
                        text = context.resources.getQuantityString(
                            R.plurals.sec,
                            (stateTimeline.restartVideoDelay / 1000),
                            (stateTimeline.restartVideoDelay / 1000).toString()
                        )
                    )
                }
            }

            AnimatedVisibility(
                modifier = Modifier.constrainAs(dewarpRef) {
                    // Centered on the card, which is shifted out of view while dewarp is active.
                    // The factory hands over the DewarpView that was passed in, and an Android
                    // View can have only one parent, so it must not be attached elsewhere while
                    // shown here.
                    centerTo(cardRef)
                },
                visible = stateEdit.isDewarp(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The update block reapplies the aspect ratio on each recomposition. A null info
                // passes a null ratio.
                AndroidView(
                    factory = { dewarpView },
                    update = {
                        dewarpView.setAspectRatio(stateCamera.info?.aspectRatio)
                    }
                )
            }

            // The watermark is drawn only for non-empty text and has no constraints of its own.
            if (stateCamera.watermarkText.isNotEmpty()) {
                WatermarkView(text = stateCamera.watermarkText)
            }

            // The subtitles are placed between the header and the bottom controls.
            if (stateTimeline.subtitles == CameraFeatureState.ENABLED) {
                // The subtitles use loadingRef, which no other child uses, and are bounded by the
                // header above and the bottom controls below. verticalScroll lets text taller than
                // that gap scroll.
                SubtitlesView(
                    Modifier
                        .verticalScroll(rememberScrollState())
                        .constrainAs(loadingRef) {
                            top.linkTo(backgroundCardRef.bottom)
                            bottom.linkTo(gotoRef.top)
                            centerHorizontallyTo(parent)
                        }
                        .height(IntrinsicSize.Max),
                    stateCamera.subtitles
                )
            }

            // The label text is the info's toString, placed under the header at the card's start
            // edge. It stays aligned with the card as the card narrows in album layout.
            FpsView(
                Modifier.constrainAs(fpsRef) {
                    top.linkTo(backgroundCardRef.bottom)
                    start.linkTo(cardRef.start)
                },
                stateCamera.info.toString()
            )

            // contentBounds is in pixels and is converted to dp so the overlay matches the
            // rendered video; for example 1080px at density 3 gives 360dp.
            AnimatedVisibility(
                modifier = Modifier
                    .constrainAs(vmdaRef) {
                        // Visible only when all three hold: events edit mode, a VMDA search type
                        // and the filter open.
                        centerTo(cardRef)
                    }
                    .size(
                        // dp = px / density
                        width = (contentBounds.value.width / density).dp,
                        height = (contentBounds.value.height / density).dp
                    ),
                visible = stateEdit.isEvents() && stateEvents.searchType.isVmda && showFilter.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // VmdaView gets the MutableState holders themselves, not their values, so it reads
                // and replaces the caller's zone, line, directions and transition.
                VmdaView(
                    date = stateEvents.date,
                    zone = vmdaZone,
                    line = vmdaLine,
                    lineDirections = vmdaLineDirections,
                    transition = vmdaTransition
                )
            }

            AnimatedVisibility(
                modifier = Modifier.constrainAs(ptzRef) {
                    centerTo(cardRef)
                },
                visible = stateEdit.isPtz(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // The map gets the video bounds in pixels as last measured by the video view, not
                // the card's size.
                CameraPtzMapView(
                    cameraId = cameraId,
                    contentBounds = contentBounds.value
                )
            }

            // The dial shares the VMDA conditions but also requires the events list to be hidden.
            // Closing it clears both the events flag and the filter flag.
            AnimatedVisibility(
                modifier = Modifier.constrainAs(mapRef) {
                    // It shares the bottom-center spot with the bottom controls. Those are hidden
                    // while the filter is open in events mode, so the dial does not overlap them.
                    centerHorizontallyTo(parent)
                    bottom.linkTo(parent.bottom)
                },
                visible = stateEdit.isEvents() && !showEvents.value && stateEvents.searchType.isVmda && showFilter.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Dial(
                    callback = eventsModel,
                    onCloseClick = {
                        showEvents.value = false
                        showFilter.value = false
                    }
                )
            }

            AnimatedVisibility(
                modifier = Modifier.constrainAs(eventRef) {
                    // The panel is pinned to the right edge and centered vertically. It is hidden
                    // whenever the events list is shown, because the list takes that side or the
                    // space below.
                    end.linkTo(parent.end)
                    centerVerticallyTo(parent)
                },
                visible = !showEvents.value && stateCamera.showGotoNeighbors,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Fullscreen is turned off before navigating, so the next camera opens with its
                // controls visible.
                GotoNeighborPanel(
                    isUpShown = stateEdit.isEvents(),
                    onGotoClick = { direction ->
                        fullscreen.value = false
                        model.perform(CameraAction.OnGotoNeighborClicked(direction))
                    }
                )
            }

            // The bottom controls span exactly the card's width, and system bar insets keep them
            // clear of the navigation bar.
            AnimatedVisibility(
                modifier = Modifier
                    .constrainAs(gotoRef) {
                        // Visible unless fullscreen, PTZ mode or TV mode is on, or the filter is
                        // open in events mode. For example, events mode with the filter closed
                        // still shows the controls.
                        start.linkTo(cardRef.start)
                        end.linkTo(cardRef.end)
                        bottom.linkTo(parent.bottom)
                        width = Dimension.fillToConstraints
                    }
                    .windowInsetsPadding(WindowInsets.systemBars),
                visible = !fullscreen.value && !stateEdit.isPtz() && !isTvMode && (!stateEdit.isEvents() || !showFilter.value),
                enter = slideInVertically(initialOffsetY = { height -> height }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { height -> height }) + fadeOut()
            ) {
                // The bottom control gets the showEvents and showPickerDialog holders, so toggles
                // made there drive the card size and the events view above.
                CameraBottomControl(
                    state = stateTimeline,
                    model = model,
                    showEvents = showEvents,
                    showPickerDialog = showPickerDialog,
                    albumLayout = albumLayout
                )
            }

            AnimatedVisibility(
                modifier = Modifier.constrainAs(statusRef) {
                    // Centered on the whole layout, not on the card. Any loading value other than
                    // Loading.Progress hides the spinner.
                    centerTo(parent)
                },
                visible = stateCamera.loading is Loading.Progress,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                ProgressIndicator()
            }

            // This header is the top anchor for the card, the FPS label, the countdown and the
            // subtitles. It collapses in fullscreen.
            AnimatedVisibility(
                modifier = Modifier.constrainAs(backgroundCardRef) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    width = Dimension.fillToConstraints
                },
                visible = !fullscreen.value,
                enter = slideInVertically() + fadeIn(),
                exit = slideOutVertically() + fadeOut()
            ) {
                // A null alarm set is passed on as empty. The header gets the fullscreen,
                // showEvents, showFilter and detailEvent holders themselves, not their values.
                CameraHeaderView(
                    stateEvents = stateEvents,
                    hasPlaceForSlider = hasPlaceForSlider,
                    isAlbumLayout = albumLayout,
                    model = model,
                    activeAlarms = activeAlarms.value ?: emptySet(),
                    context = context,
                    state = stateCamera,
                    callback = eventsModel,
                    currentEvent = detailEvent,
                    contentBounds = contentBounds.value,
                    isFullscreen = fullscreen,
                    showEvents = showEvents,
                    showFilter = showFilter
                )
            }

            // An empty string means no hint. A hint is produced only when the current mode,
            // archive or live, lacks access.
            val text = when {
                // Archive mode checks only accessArchive and live mode only accessLive. For
                // example, live mode without live access shows R.string.to_live even when archive
                // access is granted.
                stateTimeline.isArchive() -> {
                    when {
                        stateTimeline.accessArchive -> ""
                        else -> stringResource(R.string.to_archive)
                    }
                }
                else -> {
                    when {
                        stateTimeline.accessLive -> ""
                        else -> stringResource(R.string.to_live)
                    }
                }
            }
            // With no enter or exit given, AnimatedVisibility uses its default animations. Because
            // it is declared last, the hint draws over the bottom controls and the dial at the
            // same spot.
            AnimatedVisibility(
                modifier = Modifier.constrainAs(archiveRef) {
                    bottom.linkTo(parent.bottom)
                    centerHorizontallyTo(parent)
                },
                visible = text.isNotEmpty()
            ) {
                TextWithOutline(
                    modifier = Modifier.padding(horizontal = Size.q1, vertical = Size.qh),
                    text = text
                )
            }
        }
    }
}
