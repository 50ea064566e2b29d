/*
 * Builds the camera screen inside a ConstraintLayout: a zoomable video surface with overlays
 * around and over it for the events panel, playback restart errors, dewarp, watermark, subtitles,
 * FPS, VMDA zone editing, PTZ, neighbour navigation, the mode picker, a loading spinner, the top
 * bars and an access status message. The caller supplies the layout scope, screen flags and shared
 * MutableState holders. invoke creates one reference per child and places each child with
 * constrainAs, so the children can anchor to one another. The shared flags showEvents, fullscreen
 * and showFilter are read here to decide what is visible and how big the video container is. The
 * same holders are passed on to children that take them, so those children and this layout work
 * from the same values.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrafen.model.AlarmEvent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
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
 * Carries everything the layout needs as constructor properties, so the caller can build it with
 * its current states and then call it as a composable. The MutableState fields are shared with the
 * caller rather than copied into local state, so writes made here or in children reach the caller.
 */
internal class CameraViewConstraintContent(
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
    private val vlcVideoView: VideoView,
    private val exoVideoView: VideoView,
    private val contentBounds: MutableState<Rect>,
    private val showFilter: MutableState<Boolean>,
    private val context: Context,
    private val dewarpView: DewarpView,
    private val vmdaZone: MutableState<Rect?>,
    private val vmdaLine: MutableState<Pair<Offset, Offset>?>,
    private val vmdaLineDirections: MutableState<Pair<Boolean, Boolean>?>,
    private val vmdaTransition: MutableState<Pair<Rect, Rect>?>,
    private val cameraId: String,
    private val showPickerDialog: MutableState<Boolean>,
    private val hasPlaceForSlider: Boolean,
    private val activeAlarms: State<List<AlarmEvent>>,
    private val detailEvent: MutableState<AlarmEvent?>
) {

    /**
     * Must run inside the ConstraintLayout content that owns scope, because it creates that
     * layout's references and constrains every child against them.
     */
    @Composable
    operator fun invoke() {
        // Destructures fifteen references in one createRefs call. Constraints may point at a
        // reference, such as details or notches, before the child that owns it is placed, because
        // ConstraintLayout solves all links together at measure time.
        val (
            camera,
            details,
            dewarp,
            fps,
            sizeHolder,
            hint,
            ptz,
            gotoNeighbors,
            notches,
            loading,
            top,
            subtitles,
            timeline,
            bbox,
            events
        ) = scope.createRefs()

        // Only the album layout animates width. When the events panel opens, the target shrinks by
        // Size.h3, which is the same value the events panel uses as its minimum width. When the
        // panel closes, the target returns to the full available width.
        val containerWidth =
            if (albumLayout) animateDpAsState(targetValue = if (showEvents.value) boxScope.maxWidth - Size.h3 else boxScope.maxWidth).value
            else boxScope.maxWidth

        // Only the portrait layout animates height. With events shown, the container shrinks
        // toward contentHeight; otherwise it fills maxHeight.
        val containerHeight =
            if (portraitLayout) animateDpAsState(targetValue = if (showEvents.value) contentHeight.value else boxScope.maxHeight).value
            else boxScope.maxHeight


        //Camera
        val cameraConstraint = remember(details, albumLayout, containerWidth, containerHeight) {
            // The keys include the animated sizes, so a new constraint block is built on each
            // animation frame while the width or height is changing. The block is reused once the
            // sizes settle.
            ContentConstraint(
                details,
                albumLayout,
                containerWidth,
                containerHeight,
                showEvents
            )
        }
        // While dewarp is active, the video is shifted right by the full width in pixels and stays
        // composed, which leaves its place to the dewarp view. Pinch zoom is off while editing is
        // activated or the events panel is open. The fullscreen toggle is remembered once, so the
        // same lambda flips the shared flag on every call. The content lambda forwards the current
        // scale and pan to VideoContentBox together with its receiver scope.
        ZoomView2(
            modifier = with(scope) { Modifier.constrainAs(ref = camera, constrainBlock = cameraConstraint) }
                .graphicsLayer(
                    translationX = if (stateEdit.isDewarp) boxScope.maxWidth.toPx(density) else 0f
                ),
            onFullScreen = remember { { fullscreen.value = !fullscreen.value } },
            onZoomable = !stateEdit.isActivated && !showEvents.value,
            content = { scale, panX, panY ->
                VideoContentBox(
                    stateCamera = stateCamera,
                    vlcVideoView = vlcVideoView,
                    exoVideoView = exoVideoView,
                    contentBounds = contentBounds,
                    density = density
                )(this, scale, panX, panY)
            }
        )

        //Events
        val eventsConstraint = remember(albumLayout, camera) {
            // Places the events panel beside the camera reference. The block is rebuilt only when
            // the layout mode or the reference changes.
            ZoomViewSideConstraint(albumLayout, camera)
        }
        // The panel width is clamped between Size.h3 and Size.h5. The click handler is remembered
        // per model, and the filter setter is remembered once, so the panel gets stable callbacks
        // across recompositions.
        CameraEventsView(
            modifier = with(scope) {
                Modifier.constrainAs(
                    ref = events,
                    constrainBlock = eventsConstraint
                )
            }.widthIn(
                min = Size.h3,
                max = Size.h5
            ),
            model = eventsModel,
            showFilter = showFilter.value,
            onDataChanged = remember(model) { EventClickHandler(model) },
            onFilterChanged = remember { FilterVisibilitySetter(showFilter) }
        )

        //Timeline
        val archiveDelay = animateIntAsState(
            targetValue = stateTimeline.restartVideoDelay,
            animationSpec = tween(
                durationMillis = stateTimeline.restartVideoDelay * 2,
                easing = LinearEasing
            )
        )

        // archiveDelay eases linearly toward restartVideoDelay over twice that many milliseconds;
        // for example, a delay of 5000 animates over 10000 ms. The error panel receives this
        // animated value as its restart timer and hangs below the top bars.
        val timelineConstraint = remember(details) { ToolbarTopConstraint(details) }
        // The error panel appears only for delays above 3000, so a delay of exactly 3000 keeps it
        // hidden and a delay of 3001 shows it.
        AnimatedVisibility(
            visible = stateTimeline.restartVideoDelay > 3_000,
            modifier = with(scope) {
                Modifier.constrainAs(
                    ref = timeline,
                    constrainBlock = timelineConstraint
                )
            },
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically(),
            content = {
                CameraViewErrorAnimated(
                    stateTimeline = stateTimeline,
                    restartTimer = archiveDelay,
                    context = context
                )(this)
            }
        )

        //Dewarp
        val dewarpConstraint = remember(camera) { CenteredOnZoomView(camera) }
        // Driven by the same isDewarp flag that slides the video aside, so the dewarp view fades
        // in centred on the camera as the video leaves.
        AnimatedVisibility(
            visible = stateEdit.isDewarp,
            modifier = with(scope) {
                Modifier.constrainAs(
                    ref = dewarp,
                    constrainBlock = dewarpConstraint
                )
            },
            enter = fadeIn(),
            exit = fadeOut(),
            content = { DewarpAnimatedContent(this, dewarpView, stateCamera) }
        )

        // Has no constrainAs, so the watermark sits at the layout's default top-start position. It
        // is skipped entirely when the text is empty.
        if (stateCamera.watermarkText.isNotEmpty()) {
            WatermarkView(text = stateCamera.watermarkText)
        }

        //Subtitles
        if (stateTimeline.subtitles == CameraFeatureState.ENABLED) {
            SubtitlesView(
                modifier = with(scope) {
                    Modifier
                        .verticalScroll(state = rememberScrollState(0))
                        .constrainAs(ref = subtitles) {
                            start.linkTo(details.start)
                            // The subtitles' bottom edge sits 2 dp above the top edge of the
                            // details bar, and their end edge is linked to the mode picker's start
                            // edge.
                            bottom.linkTo(details.top, 2.dp)
                            end.linkTo(notches.start)
                            width = Dimension.matchParent
                            height = Dimension.fillToConstraints
                        }
                }
                    .height(IntrinsicSize.Max),
                text = stateCamera.subtitles
            )
        }

        // Anchors the FPS label relative to both the camera and the details bar, and shows the
        // camera info's string form.
        val fpsConstraint = remember(camera, details) { ZoomViewConstraint(camera, details) }
        FpsView(
            modifier = with(scope) { Modifier.constrainAs(ref = fps, constrainBlock = fpsConstraint) },
            text = stateCamera.info.toString()
        )

        val sizeConstraint = remember(camera) { ZoomViewCenterConstraint(camera) }
        // The VMDA drawing overlay is shown only while editing events with a VMDA search and the
        // filter open. It is sized from contentBounds, converted with density, so it matches the
        // area where the video is drawn.
        AnimatedVisibility(
            visible = stateEdit.isEvents && stateEvents.searchType.isVmda && showFilter.value,
            modifier = with(scope) { Modifier.constrainAs(ref = sizeHolder, constrainBlock = sizeConstraint) }
                .size(
                    width = contentBounds.value.width.toDp(density),
                    height = contentBounds.value.height.toDp(density)
                ),
            enter = fadeIn(),
            exit = fadeOut(),
            content = {
                CameraViewVmdaOverlay(
                    stateEvents, vmdaZone, vmdaLine,
                    vmdaLineDirections, vmdaTransition
                )
            }
        )

        //PTZ
        val ptzConstraint = remember(camera) {
            // Centres the PTZ controls on the camera. They are shown only in PTZ mode and receive
            // the camera id and video bounds.
            CameraViewZoomConstraint(camera)
        }
        AnimatedVisibility(
            visible = stateEdit.isPtz,
            modifier = with(scope) { Modifier.constrainAs(ref = ptz, constrainBlock = ptzConstraint) },
            enter = fadeIn(),
            exit = fadeOut(),
            content = { CameraViewZoomBox(cameraId, contentBounds) }
        )

        //Vmda's
        AnimatedVisibility(
            visible = stateEdit.isEvents && !showEvents.value && stateEvents.searchType.isVmda && showFilter.value,
            modifier = with(scope) {
                // Same VMDA and filter conditions as the overlay above, but also requires the
                // events panel to be closed. The column is centred in the parent at its preferred
                // wrap size.
                Modifier.constrainAs(ref = hint) {
                    centerTo(parent)

                    width = Dimension.preferredWrapContent
                    height = Dimension.preferredWrapContent
                }
            },
            enter = fadeIn(),
            exit = fadeOut(),
            content = { CameraViewEventsColumn(eventsModel = eventsModel, showEvents = showEvents, showFilter = showFilter) }
        )

        //Goto Neighbors
        AnimatedVisibility(
            visible = !showEvents.value && stateCamera.showGotoNeighbors,
            modifier = with(scope) {
                // Pinned to the right edge and stretched between the parent's top and bottom. Its
                // width wraps the content. Hidden whenever the events panel is open.
                Modifier.constrainAs(ref = gotoNeighbors) {
                    end.linkTo(anchor = parent.end, margin = 0.dp)
                    this.top.linkTo(anchor = parent.top, margin = 0.dp)
                    bottom.linkTo(anchor = parent.bottom, margin = 0.dp)

                    width = Dimension.preferredWrapContent
                    height = Dimension.fillToConstraints
                }
            },
            enter = fadeIn(),
            exit = fadeOut(),
            content = { CameraViewPrevNextOverlay(stateEdit, model, fullscreen) }
        )

        //ModePicker
        val insetsConstraint = remember(camera) { ZoomViewBottomConstraint(camera) }
        // Hidden in fullscreen, PTZ and TV mode, and while VMDA filter editing is open. For
        // example, isEvents true with showFilter false still shows it, but isEvents true with
        // showFilter true hides it. It slides in from and out to one full height above, and is
        // padded clear of the system bars.
        AnimatedVisibility(
            visible = !fullscreen.value && !stateEdit.isPtz && !isTvMode && (!stateEdit.isEvents || !showFilter.value),
            modifier = with(scope) { Modifier.constrainAs(ref = notches, constrainBlock = insetsConstraint) }
                .windowInsetsPadding(insets = WindowInsets.systemBars),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
            content = { TimelineAnimatedContent(stateTimeline, model, albumLayout, showEvents, showPickerDialog)(this) }
        )

        //LoadingIndicator
        AnimatedVisibility(
            visible = stateCamera.loading is Loading.Progress,
            modifier = with(scope) {
                // Shown while loading is Loading.Progress. The spinner is centred in a box that
                // fills the height between the parent's top and bottom.
                Modifier.constrainAs(ref = loading) {
                    end.linkTo(anchor = parent.end, margin = 0.dp)
                    this.top.linkTo(anchor = parent.top, margin = 0.dp)
                    bottom.linkTo(anchor = parent.bottom, margin = 0.dp)

                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
            },
            enter = fadeIn(),
            exit = fadeOut(),
            content = { Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        )

        //Details
        AnimatedVisibility(
            visible = !fullscreen.value,
            modifier = with(scope) {
                // Spans the full width at the top and wraps its height. The subtitles and the
                // timeline error panel are attached to this bar, and the camera constraint is
                // built from its reference. It slides away in fullscreen.
                Modifier.constrainAs(ref = details) {
                    start.linkTo(anchor = parent.start, margin = 0.dp)
                    end.linkTo(anchor = parent.end, margin = 0.dp)
                    this.top.linkTo(anchor = parent.top, margin = 0.dp)

                    width = Dimension.fillToConstraints
                    height = Dimension.wrapContent
                }
            },
            enter = slideInVertically() + fadeIn(),
            exit = slideOutVertically() + fadeOut(),
            content = {
                TopBarsAnimatedContent(
                stateEvents = stateEvents,
                hasPlaceForSlider = hasPlaceForSlider,
                albumLayout = albumLayout,
                model = model,
                activeAlarms = activeAlarms,
                context = context,
                stateCamera = stateCamera,
                eventsModel = eventsModel,
                detailEvent = detailEvent,
                contentBounds = contentBounds,
                fullscreen = fullscreen,
                showEvents = showEvents,
                showFilter = showFilter
            )(this)
            }
        )

        //Status
        val statusText = if (stateTimeline.isArchive && !stateTimeline.accessArchive)
            // Archive playback without archive access shows to_archive, and live playback without
            // live access shows to_live.
            stringResource(id = R.string.to_archive)
        else if (!stateTimeline.isArchive && !stateTimeline.accessLive)
            stringResource(id = R.string.to_live)
        else ""
        // Any other case gives an empty string, which hides the message. The message is centred at
        // the top with a preferred width of 80 dp.
        AnimatedVisibility(
            visible = statusText.isNotEmpty(),
            modifier = with(scope) {
                Modifier.constrainAs(ref = top) {
                    centerHorizontallyTo(parent)

                    this.top.linkTo(anchor = parent.top, margin = 0.dp)

                    width = Dimension.preferredValue(dp = 80.dp)
                    height = Dimension.wrapContent
                }
            },
            content = { MessageTextOverlay(statusText)(this) }
        )

    }
}
