/*
 * Builds the single-camera screen around three view models: the camera model keyed with the start
 * time, the events model keyed by camera, and the multicam model taken from the activity's store.
 * A lifecycle observer starts the models and stops the players. Effects keyed on the observed
 * states then choose the player for each video state, switch frame requests and the speaker, open
 * or close the events sheet, forward VMDA shapes and show playback errors. The box lays out the
 * player content, the TV toolbar, the events sheet and the live or archive button, and hands App
 * the picture-in-picture parameters that makePipParams builds.
 */
package com.pelrafen.an4.ui.camera

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Rational
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.alerts.AlertsState
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsState
import com.pelrafen.an4.ui.cameraEvents.CameraSearchState
import com.pelrafen.an4.ui.cameraEvents.SearchEventsState
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailDialog
import com.pelrafen.an4.ui.multicam.MulticamModel
import com.pelrafen.an4.ui.utils.MaterialDateTimePicker
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.dewarper.DewarpView
import com.pelrafen.an4.utils.media_export.MediaExportService
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import com.pelrafen.an4.utils.video.vlc.VlcVideoView
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.OutlinedText
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.bumble.appyx.components.backstack.operation.newRoot
import com.bumble.appyx.components.backstack.operation.pop
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import timber.log.Timber

/**
 * Each float edge is cut toward zero with toInt, so a bound at 806.9 px becomes 806 and the hint
 * can be up to one pixel smaller than the measured view.
 */
internal fun Rect.toRect(): android.graphics.Rect =
    android.graphics.Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())

/**
 * Returns null below Android O or when the device lacks the picture-in-picture feature, so the
 * caller must accept a null. The aspect ratio comes from the bounds, so the default 16x9 rect
 * gives 16:9 before the first layout.
 */
internal fun makePipParams(
    context: Context,
    title: String,
    videoViewBounds: android.graphics.Rect,
): PictureInPictureParams? =
    when {
        // Both checks are needed, because the builder class exists only from API 26 and a device
        // may still lack the feature. For example, bounds of 0, 0, 1920, 1080 give Rational(1920,
        // 1080).
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) ->
            PictureInPictureParams
                .Builder()
                .setSourceRectHint(videoViewBounds)
                .setAspectRatio(
                    Rational(
                        videoViewBounds.width(), videoViewBounds.height()
                    )
                )
                .run {
                    // The title setter only exists from API 33, so older systems get params with
                    // no title.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        setTitle(title)
                    // run returns the result of build, so the branch yields the finished params
                    // with or without a title.
                    build()
                }

        else -> null
    }

/**
 * Opens one camera of a server. time and state are the starting point handed to the camera model
 * when the observer sees ON_CREATE, and they default to 0 and Live.
 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("UnusedMaterialScaffoldPaddingParameter", "UnsafeOptInUsageError", "NewApi")
@Composable
fun CameraView(
    serverId: Long,
    cameraId: String,
    storageId: String,
    time: Long = 0,
    state: Player.State = Player.State.Live,
) {
    // The key includes the start time, so reopening the same camera at another time builds a new
    // CameraModel. The events model below is keyed without time and is shared across those
    // openings.
    val model: CameraModel = viewModel(
        key = serverId.toString() + cameraId + time + "fullscreen",
        factory = object : ViewModelProvider.Factory {
            // Each factory ignores the requested class and returns the component's model; the
            // unchecked cast is what lets it fit the generic signature.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                App.component.cameraViewModel() as T
        }
    )
    val eventsModel: CameraEventsModel = viewModel(
        key = serverId.toString() + cameraId,
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                App.component.cameraEventsModel() as T
        }
    )
    // Keyed by server only, so every camera screen of one server reads the same multicam list
    // (the grid's, in the activity's store).
    val multicamModel: MulticamModel = viewModel(
        viewModelStoreOwner = LocalContext.current as ComponentActivity,
        key = serverId.toString(),
        factory = object : ViewModelProvider.Factory {
            // The host context must be a ComponentActivity, because the cast above throws
            // otherwise. Like the two factories above, this one returns the component's model
            // whatever class is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                App.component.multicamViewModel() as T
        }
    )

    // Each LiveData is read with a default object until it holds a value, so the first frame
    // composes with empty camera, edit, timeline, alert and events states.
    val stateCamera = model.state.observeAsState(CameraViewState()).value
    val stateEdit = model.stateEdit.observeAsState(CameraEditState()).value
    val stateTimeline = model.stateTimeline.observeAsState(TimelineState()).value
    val stateAlerts = model.stateAlerts.observeAsState(AlertsState()).value
    val stateEvents = eventsModel.screenState.observeAsState(CameraEventsState()).value
    // The holder itself is kept, not just its value, because CameraViewBoxContent receives the
    // holder.
    val fullscreenState = remember { mutableStateOf(false) }
    var fullscreen by fullscreenState
    var eventsMode by remember { mutableStateOf(false) }
    // Starts as 16x9 rather than empty so the width-over-height ratios used for sizing never
    // divide by zero before the first real bounds arrive.
    val videoViewBoundsState = remember { mutableStateOf(Rect(0f, 0f, 16f, 9f)) }
    var videoViewBounds by videoViewBoundsState
    var videoViewRotation by remember { mutableStateOf<Dp>(1.dp) }
    val systemUiController = rememberSystemUiController()
    // These four hold the VMDA shapes that are shared with the box content. The effects further
    // down pass each non-null shape on to the VMDA model.
    val zoneState = remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
    val lineState = remember { mutableStateOf<Pair<Offset, Offset>?>(null) }
    val transitionState = remember { mutableStateOf<Pair<Rect, Rect>?>(null) }
    val lineDirectionState = remember { mutableStateOf<Pair<Boolean, Boolean>?>(null) }
    val zone by zoneState
    val line by lineState
    val transition by transitionState
    val lineDirection by lineDirectionState
    // These three holders are shared only with CameraViewBoxContent.
    val showEvents = remember { mutableStateOf(false) }
    val showFilter = remember { mutableStateOf(false) }
    val contentHeight = remember { mutableStateOf(0.dp) }
    // The toolbar starts transparent; only the detector and alert searches make it opaque.
    var transparentToolbar by remember { mutableStateOf(true) }

    // Keyed on fullscreen, so the status bar is hidden when fullscreen turns on and shown when it
    // turns off. The first run shows it, since fullscreen starts false.
    LaunchedEffect(fullscreen) {
        Timber.d("fullscreen=$fullscreen")
        systemUiController.isStatusBarVisible = !fullscreen
    }

    // The number of backstack elements. When it is 1 there is nothing to pop to, so back and the
    // nav icon replace the root with the multicam screen instead.
    val cameras = App.backstack
        ?.elements
        ?.collectAsState()
        ?.value
        ?.all?.size
    // With no backstack, cameras is null, which is not 1, so back takes the edit-or-pop branch and
    // the pop does nothing.
    BackHandler(
        onBack = {
            if (cameras == 1) {
                App.backstack?.newRoot(NavTarget.Multicam())
            } else {
                // With more than one element, back first leaves edit mode and only pops when no
                // edit is active. With a single element it goes straight to multicam, even during
                // an edit.
                if (stateEdit.isActivated) {
                    model.editMode(null)
                } else {
                    App.backstack?.pop()
                }
            }
        }
    )

    val context = LocalContext.current
    // Built once per composition with the first known rotation. Later rotation changes reach both
    // players through the effect keyed on rotationAngle.
    val vlcVideoView = remember {
        // Both players report to the same model listener, so the model hears from whichever one is
        // playing.
        VlcVideoView(context).apply {
            setRotationAngle(stateCamera.rotationAngle)
            setListener(model.videoViewListener)
        }
    }

    val exoVideoView = remember {
        ExoVideoView(context).apply {
            setListener(model.videoViewListener)
            fitWidth = false
        }
    }

    // The effect also runs on first composition. It sets the angle the VLC view already got when
    // it was created, and gives the data-source player its first angle.
    LaunchedEffect(stateCamera.rotationAngle) {
        vlcVideoView.setRotationAngle(stateCamera.rotationAngle)
        exoVideoView.setRotationAngle(stateCamera.rotationAngle)
    }

    // The dewarp view is created once, and a tap on it flips the same fullscreen state that the
    // toolbar's fullscreen action writes.
    val dewarpView = remember {
        Timber.d("DewarpView create")
        DewarpView(context).apply {
            setOnClickListener {
                fullscreen = !fullscreen
            }
        }
    }
    // rememberUpdatedState keeps the holder pointing at the current owner. The holder itself goes
    // to the dispose result, so any later read sees the latest owner rather than the one present
    // at registration.
    val lifecycleOwnerState = rememberUpdatedState(LocalLifecycleOwner.current)
    val lifecycleOwner by lifecycleOwnerState
    val analytics = remember { App.component.analytics() }
    // Built once from the context and handed to the events model at ON_CREATE.
    val analyticsType = remember { AxxonNextEventSmartType(context) }
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    // Adding the observer replays lifecycle events up to the owner's current state, so ON_CREATE
    // and model.start run on registration even when the owner was created long before. A new
    // server or camera id removes the old observer and registers a fresh one, which starts the
    // models again.
    DisposableEffect(serverId, cameraId) {
        // Screen analytics fire each time the effect starts, that is on first composition and on
        // every server or camera change.
        analytics.screenShown("Camera")
        val observer = LifecycleEventObserver { _, event ->
            Timber.d("feix lifecycle event: ${event.name}")
            when (event) {
                Lifecycle.Event.ON_CREATE -> {
                    // Only active multicam cameras are passed, in their current list order.
                    val initialCameraList =
                        multicamModel.cameraItems.toList().filter { it.active }.map { it.cameraId }
                    // The multicam list is read when ON_CREATE arrives, so the camera model starts
                    // with the grid as it stood when the observer was added.
                    model.start(
                        serverId, cameraId, storageId, initialCameraList, time, state
                    )
                    // The events model is initialised after the camera model starts, with the same
                    // server and camera.
                    eventsModel.init(serverId, cameraId, analyticsType)
                }

                Lifecycle.Event.ON_RESUME -> {
                    // Every return to the foreground leaves fullscreen, so the status bar comes
                    // back.
                    fullscreen = false
                }
                // ON_START and ON_STOP pair up, so the model's start and stop hooks run on every
                // visibility change.
                Lifecycle.Event.ON_START -> {
                    model.onLifecycleStart()
                }
                // Both players are stopped whatever is playing, so nothing keeps decoding while
                // the screen is not visible.
                Lifecycle.Event.ON_STOP -> {
                    model.onLifecycleStop()
                    vlcVideoView.stop()
                    exoVideoView.stop()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    // Destruction ends the camera model and cancels the events work. The players
                    // are not touched here, because ON_STOP, which always comes before destroy,
                    // has already stopped them.
                    model.onLifecycleDestroy()
                    eventsModel.cancel()
                }
                else -> {}
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with a DisposableEffectResult. This one is built from
        // the camera id, both players, the model, the observer and the owner holder.
        CameraViewDisposeResult(cameraId, vlcVideoView, exoVideoView, model, observer, lifecycleOwnerState)
    }

    // MJPEG is drawn by neither player, so both are stopped when that method is chosen.
    LaunchedEffect(stateCamera.playMethod) {
        if (stateCamera.playMethod == Player.Method.MJPEG) {
            vlcVideoView.stop()
            exoVideoView.stop()
        }
    }

    // At most one player runs at a time: the other one is stopped before playback starts. Speaker
    // state is applied after play because a new stream does not carry it over.
    LaunchedEffect(stateCamera.video) {
        when (val videoState = stateCamera.video) {
            is VideoState.PlayUrl -> {
                Timber.d("fei play URL")
                exoVideoView.stop()
                vlcVideoView.play(videoState.url, videoState.authHeader)
                vlcVideoView.setSpeakerEnabled(
                    stateTimeline.speaker == CameraFeatureState.ENABLED
                )
            }

            is VideoState.PlayData -> {
                Timber.d("fei play PlayData")
                vlcVideoView.stop()
                exoVideoView.play(videoState.dataSource)
                exoVideoView.setSpeakerEnabled(
                    stateTimeline.speaker == CameraFeatureState.ENABLED
                )
            }

            is VideoState.Snapshot -> {
                // A snapshot takes the same path as the fallback below: both players stop.
                vlcVideoView.stop()
                exoVideoView.stop()
            }

            else -> {
                // Any other video state stops both players.
                Timber.d("fei stop video views")
                vlcVideoView.stop()
                exoVideoView.stop()
            }
        }
    }

    // Keyed on the kind of playback and dewarp, so frames are requested only from the active player
    // and only while dewarp is on.
    LaunchedEffect(
        stateCamera.video is VideoState.PlayUrl,
        stateCamera.video is VideoState.PlayData,
        stateEdit.isDewarp
    ) {
        vlcVideoView.requestFrames(
            stateCamera.video is VideoState.PlayUrl && stateEdit.isDewarp
        )
        exoVideoView.requestFrames(
            stateCamera.video is VideoState.PlayData && stateEdit.isDewarp
        )
    }

    // This applies speaker changes while a stream is already running; the play branches above set
    // the speaker for streams that start later.
    LaunchedEffect(stateTimeline.speaker) {
        vlcVideoView.setSpeakerEnabled(
            stateTimeline.speaker == CameraFeatureState.ENABLED
        )
        exoVideoView.setSpeakerEnabled(
            stateTimeline.speaker == CameraFeatureState.ENABLED
        )
    }

    // In Events mode, detector and alert searches open the sheet with an opaque toolbar and
    // refresh. Auto and face searches open it over a transparent toolbar. VMDA keeps the sheet
    // closed so zones can be drawn on the video. Any other search type leaves both flags
    // unchanged, and every Events path leaves fullscreen.
    LaunchedEffect(stateEdit.mode, stateEvents.searchType) {

        when (stateEdit.mode) {
            Feature.Events -> {
                if (stateEvents.searchType.isDetectors || stateEvents.searchType.isAlerts) {
                    eventsMode = true
                    transparentToolbar = false
                    // Every rerun of the effect that lands here refreshes again. For example,
                    // moving from a face search to an alert search while in Events reloads the
                    // list.
                    eventsModel.refresh()
                } else {
                    if (stateEvents.searchType.isAuto || stateEvents.searchType.isFace) {
                        eventsMode = true
                        transparentToolbar = true
                    } else {
                        if (stateEvents.searchType.isVmda) {
                            eventsMode = false
                            transparentToolbar = true
                        }
                    }
                }
                fullscreen = false
            }
            Feature.Telemetry -> {
                eventsMode = false
            }
            Feature.Dewarp -> {
                eventsMode = false
            }
            // Speaker, Mic, GeoMap, Plan, Subtitles and NoArchive leave eventsMode untouched, so
            // the sheet keeps its state when one of these modes is chosen.
            Feature.Speaker -> {}
            Feature.Mic -> {}
            Feature.GeoMap -> {}
            Feature.Plan -> {}
            Feature.Export -> {
                eventsMode = false
            }
            Feature.Subtitles -> {}
            Feature.NoArchive -> {}
            else -> {
                eventsMode = false
            }
        }
    }

    // Only the error state shows a toast. Repeating the same error value does not rerun the
    // effect.
    LaunchedEffect(stateTimeline.playerProgress) {
        if (stateTimeline.playerProgress is Loading.Error) {
            Toast.makeText(
                context,
                context.getString(R.string.playing_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    //Export
    ExportStarter(stateCamera.startExportBundle) { model.editMode(null) }

    //VMDA
    LaunchedEffect(zone) {
        // Null means nothing drawn yet, so only a non-null shape reaches the VMDA model. Clearing
        // back to null does not clear it there.
        zone?.let {
            eventsModel.vmdaModel.setZone(it)
        }
    }
    // Line, transition and direction follow the zone's rule: only a non-null pair reaches the VMDA
    // model, split into its two parts.
    LaunchedEffect(line) {
        line?.let {
            val (first, second) = it
            eventsModel.vmdaModel.setLine(first, second)
        }
    }
    LaunchedEffect(transition) {
        transition?.let {
            val (first, second) = it
            eventsModel.vmdaModel.setTransition(first, second)
        }
    }
    LaunchedEffect(lineDirection) {
        lineDirection?.let {
            val (first, second) = it
            eventsModel.vmdaModel.setLineDirections(first, second)
        }
    }

    //Alarm event
    val detailEventState = remember { mutableStateOf<AlarmEvent?>(null) }
    // The alarm shown in the detail dialog; null keeps the dialog closed.
    var detailEvent by detailEventState
    // Only alarms that are not closed are kept. Once none remain, the detail dialog is closed by
    // the effect below.
    val alarmsState = rememberUpdatedState(
        stateAlerts.items
            .filter {
                !it.alertState.isClosed
            }
    )
    val alarms by alarmsState
    // Keyed on the count, so swapping one open alarm for another keeps the count and does not
    // rerun the effect. Going from 3 open alarms to 0 clears the detail.
    LaunchedEffect(alarms.size) {
        if (alarms.isEmpty()) {
            detailEvent = null
        }
    }

    // The sorts are stable and applied in sequence, so the last one is the main key. Alarms are
    // ordered by state, then time of review, then priority, then date, all descending.
    val sortedAlarms = alarms
        .sortedByDescending { it.dateUtc }
        .sortedByDescending { it.alertState.priority }
        .sortedByDescending { it.timeOfReview }
        .sortedByDescending { it.alertState.state }
    EventDetailDialog(
        detailEvent,
        sortedAlarms,
        true,
        {
            // True tells the dialog the action was handled. Only Click and Archive seek the
            // player, and Archive also closes the dialog.
            when (it) {
                is Action.Click -> {
                    // Click always carries a state. Archive's state may be null, and then a null
                    // time and duration go to onEventClick.
                    model.onEventClick(it.state.unixTime, it.state.durationSec)
                    true
                }

                is Action.Archive -> {
                    model.onEventClick(it.state?.unixTime, it.state?.durationSec)
                    detailEvent = null
                    true
                }

                else -> false
            }
        },
        { detailEvent = null }
    )

    // Read once per composition, so changing the preference takes effect only after the screen is
    // rebuilt.
    val tvMode = remember { App.component.prefs().tvMode }

    // BoxWithConstraints exposes maxWidth and maxHeight, which the sizing below compares with the
    // video's ratio.
    BoxWithConstraints(Modifier.background(MaterialTheme.colorScheme.background)) {
        // CameraViewBoxContent returns a content lambda, which is invoked at once with this box
        // scope so it can use the box's alignment and constraints.
        CameraViewBoxContent(
            stateEdit, model, stateEvents, fullscreenState, showEvents, videoViewBoundsState, contentHeight, showFilter,
            eventsModel, stateTimeline, stateCamera, tvMode, vlcVideoView, exoVideoView, context, dewarpView, zoneState,
            lineState, lineDirectionState, transitionState, cameraId, showDatePickerState, alarmsState, detailEventState,
        )(this)
        // Outside TV mode the toolbar is not drawn here and only the profile button may be. In TV
        // mode the toolbar takes its place and the profile button never shows.
        if (!tvMode) {
            // The profile button appears only outside TV mode, in a landscape box, and when
            // neither fullscreen nor dewarp is active.
            if (maxHeight < maxWidth && !fullscreen && !stateEdit.isDewarp) {
                // Pinned to the top start corner, below and beside the system bars.
                ProfileFab(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(Margin.spacing, Margin.m)
                        .systemBarsPadding()
                )
            }
        } else {
            // In TV mode the toolbar sits at the top center below the system bars. It is
            // transparent unless a detector or alert search made it opaque.
            Toolbar(
                title = R.string.camera_settings_title,
                navigationIcon = {
                    when {
                        // The branches are checked in order, so events mode wins over fullscreen,
                        // and fullscreen wins over the plain navigation icon.
                        eventsMode -> {
                            EventsModeNavIcon(
                                stateEvents.screenState
                            ) {
                                // Leaving events mode here also makes the toolbar transparent
                                // again, turns the Events feature off and prepares the events
                                // model for its next refresh.
                                eventsMode = false
                                transparentToolbar = true
                                model.changeFeatureState(Feature.Events, false)
                                eventsModel.prepareForRefresh()
                            }
                        }

                        fullscreen -> {
                            // A 56 dp touch target around a 24 dp arrow. In fullscreen the arrow
                            // only leaves fullscreen and never navigates.
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .clickable { fullscreen = false },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_arrow_back),
                                    tint = MaterialTheme.colorScheme.onBackground,
                                    modifier = Modifier.size(24.dp),
                                    contentDescription = ""
                                )
                            }
                        }

                        else -> {
                            // The same choice as the back handler, but without the step that
                            // leaves edit mode first.
                            NavigationIcon(
                                profileFragment = cameras == 1
                            ) {
                                if (cameras == 1) {
                                    App.backstack?.newRoot(NavTarget.Multicam())
                                } else {
                                    App.backstack?.pop()
                                }
                            }
                        }
                    }
                },
                actions = {
                    VmdaDrawPanel(stateEvents.searchType.isVmda, eventsModel, model)

                    if (!(fullscreen || eventsMode)) {
                        // The events and favorites actions are hidden during dewarp. Together with
                        // the dewarp action they are also hidden in fullscreen and in events mode,
                        // while the fullscreen action always shows.
                        if (!stateEdit.isDewarp) {
                            // The action is shown only while eventsMode is false, so the toggle
                            // always opens events: eventsMode becomes true and the model's Events
                            // feature is turned on with it.
                            EventsAction(stateCamera) {
                                eventsMode = !eventsMode
                                model.changeFeatureState(Feature.Events, eventsMode)
                            }
                            FavoritesAction(cameraId)
                        }
                        DewarpAction(stateEdit.isDewarp) {
                            // editDewarp is called whether dewarp is currently on or off.
                            model.editDewarp()
                        }
                    }
                    FullscreenAction(fullscreen) {
                        // The action reports either a Boolean that sets fullscreen directly or
                        // null that flips it. For example, null while fullscreen is false turns it
                        // on.
                        if (it != null) {
                            fullscreen = it
                        } else {
                            fullscreen = !fullscreen
                        }
                    }
                },
                transparent = transparentToolbar,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .systemBarsPadding()
            )
        }

        // Dp divided by Dp gives a plain ratio that can be compared with the video's width over
        // height.
        val boxAspectRatio = maxWidth / maxHeight
        val insetsPadding = WindowInsets.systemBars.asPaddingValues()
        // The top system bar inset in dp, taken off the video height outside fullscreen.
        val insetTop = insetsPadding.calculateTopPadding()
        // Fullscreen uses the whole height. Events mode gives up only the top inset, and the
        // normal view also gives up the toolbar.
        val videoAreaHeight = with(LocalDensity.current) {
            if (fullscreen) {
                (maxHeight).toPx()
            } else if (eventsMode) {
                (maxHeight - insetTop).toPx()
            } else {
                (maxHeight - insetTop - Toolbar.Height).toPx()
            }
        }
        // A box narrower than the video fills the width. Otherwise the width follows the height.
        // Example: 16:9 video in a 2400x1080 px box (ratio 2.22) with a 1000 px area gives 1000 ×
        // 1.78 ≈ 1778 px. A 1080x2000 box (ratio 0.54) takes the full 1080.
        val videoAreaWidth = with(LocalDensity.current) {
            if (boxAspectRatio < videoViewBounds.width / videoViewBounds.height) {
                maxWidth.toPx()
            } else {
                videoAreaHeight * (videoViewBounds.width / videoViewBounds.height)
            }
        }
        // The pair is the video view's size in pixels, and its height is always the area height.
        val (videoViewWidth, videoViewHeight) = when (stateEdit.isDewarp) {
            true -> Pair(videoAreaWidth, videoAreaHeight)
            false -> Pair(
                with(LocalDensity.current) {
                    if (boxAspectRatio < videoViewBounds.width / videoViewBounds.height)
                        maxWidth.toPx()
                    else
                        videoAreaHeight * (videoViewBounds.width / videoViewBounds.height)
                },
                videoAreaHeight
            )
        }
        // Recomputed only when the view size changes, so a change to fullscreen or insets that
        // keeps the same size keeps the old top offset.
        val videoViewArea by remember(videoViewWidth, videoViewHeight) {
            mutableStateOf(
                Rect(
                    (videoAreaWidth - videoViewWidth) / 2,
                    (videoAreaHeight - videoViewHeight + (if (fullscreen || stateEdit.isDewarp) 0f else insetTop.value)) / 2,
                    videoViewWidth,
                    videoViewHeight
                )
            )
        }

        if (stateCamera.video is VideoState.PlayUrl) {
            // With URL playback, subtitles are drawn here only during dewarp.
            if (stateEdit.isDewarp) {
                SubtitlesView(
                    Modifier
                        .offset(0.dp, with(LocalDensity.current) { videoViewArea.top.toDp() })
                        .size(
                            with(LocalDensity.current) { videoViewArea.width.toDp() },
                            with(LocalDensity.current) { videoViewArea.height.toDp() },
                        ),
                    vlcVideoView.subtitlesText.collectAsState().value
                )
            }
        }

        // Stays false until the dewarp view gets a player whose video format is known. Nothing
        // here resets it, so the spinner does not return within the same composition.
        var dewarpReady by remember { mutableStateOf(false) }
        // With data-source playback the subtitles are always drawn, and a spinner shows until the
        // dewarp view has received the video format.
        if (stateCamera.video is VideoState.PlayData) {
            // Collected from the data-source player's subtitle flow, so each new text recomposes
            // this branch.
            val subtitlesText = exoVideoView.subtitlesText.collectAsState().value
            val refreshOrientation = stateEdit.isDewarp
            LaunchedEffect(
                refreshOrientation
            ) {
                // During dewarp, a view narrower than 9:16 is forced to 16:9. For example,
                // 1080x2000 gives 0.54, which is less than 0.5625. Otherwise it uses the measured
                // bounds' ratio. The effect reruns only when dewarp toggles.
                if (stateEdit.isDewarp && (videoViewWidth / videoViewHeight) < (9f / 16f)) {
                    dewarpView.forceOrientation(
                        boxAspectRatio = 16f / 9f
                    )
                } else {
                    dewarpView.forceOrientation(
                        boxAspectRatio = videoViewBounds.width / videoViewBounds.height
                    )
                }
            }

            // The dewarp view is on the screen in the body's dewarp layer (DewarpAnimatedContent);
            // here it gets the player to draw from.
            LaunchedEffect(exoVideoView) {
                dewarpView.setPlayerProvider {
                    // Until the format arrives the provider returns null, so the dewarp view
                    // has no player to draw from.
                    if (dewarpView.videoFormatReceived) {
                        // Setting the flag inside the provider hides the spinner from the first
                        // time a player is handed out.
                        dewarpReady = true
                        exoVideoView.player
                    } else null
                }
            }

            if (!dewarpReady) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }

            SubtitlesView(
                Modifier
                    .offset(0.dp, with(LocalDensity.current) { videoViewArea.top.toDp() })
                    .size(
                        with(LocalDensity.current) { videoViewArea.width.toDp() },
                        with(LocalDensity.current) { videoViewArea.height.toDp() },
                    ),
                subtitlesText
            )
        }

        AnimatedVisibility(visible = eventsMode) {
            // Dismissing the sheet turns events off like the toolbar's cancel, but it does not
            // call prepareForRefresh and leaves the toolbar's transparency as it is.
            ModalBottomSheet(
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                contentWindowInsets = { WindowInsets.statusBars },
                dragHandle = null,
                content = {
                    ProvideInsets(
                        InsetsType.StatusBars,
                        {it.copy(false)}
                    ) {
                        // Detector and alert searches collapse the sheet header.
                        ScreenContainer(
                            visible = true,
                            collapseHeader = stateEvents.searchType.isDetectors || stateEvents.searchType.isAlerts,
                            targetState = stateEvents.screenState,
                            toolbar = {
                                EventsModeToolbar(
                                    targetState = stateEvents.screenState,
                                    onCancel = {
                                        eventsMode = false
                                        model.changeFeatureState(Feature.Events, false)
                                        eventsModel.prepareForRefresh()
                                    },
                                    onActionSelect = { search ->
                                        eventsModel.onActionClick(
                                            search = search
                                        ) {
                                            Timber.d("feii=${it}")
                                            // Choosing a plain camera search closes the sheet and
                                            // turns the Events feature off. Other results keep the
                                            // sheet open.
                                            when (it) {
                                                is CameraSearchState -> {
                                                    eventsMode = false
                                                    transparentToolbar = true
                                                    model.changeFeatureState(Feature.Events, false)
                                                }
                                                else -> {}
                                            }
                                        }
                                    }
                                )
                            }
                        ) {
                            // The screen state picks the content: the results list for
                            // SearchEventsState, and the search parameters for every other state.
                            Crossfade(
                                targetState = it,
                                modifier = Modifier.weight(1F)
                            ) {
                                when (it) {
                                    is SearchEventsState -> {
                                        // The click handler is remembered per camera model, so
                                        // recomposition does not rebuild it.
                                        EventsRv(eventsModel, remember(model) { EventClickHandler(model) })
                                    }

                                    else -> {
                                        SearchParamRv(eventsModel)
                                    }
                                }
                            }
                        }
                    }
                },
                onDismissRequest = {
                    eventsMode = false
                    model.changeFeatureState(Feature.Events, false)
                }
            )
        }

        // The round live/archive button is shown only in events or fullscreen mode and never in TV
        // mode. In fullscreen its icon is a close mark, yet the click still goes to
        // toolbarToLiveOrArchive.
        AnimatedVisibility(
            (eventsMode || fullscreen) && !tvMode,
            exit = fadeOut(),
            enter = fadeIn()
        ) {
            // A corner radius of 50 percent makes the box round.
            val boxShape = RoundedCornerShape(50)
            val boxModifier = Modifier
                .requiredSize(48.dp)
                .clip(boxShape)
                .background(Color.Gray.copy(alpha = 0.5f), boxShape)
            // In events mode the button sits at the bottom center. Otherwise fullscreen must be
            // on, and the button goes to the top end.
            Box(
                contentAlignment = Alignment.Center,
                modifier = if (eventsMode) {
                    boxModifier
                        .align(Alignment.BottomCenter)
                        .systemBarsPadding()
                        .padding(vertical = 16.dp)
                } else {
                    boxModifier
                        .align(
                            if (fullscreen) {
                                Alignment.TopEnd
                            } else {
                                Alignment.TopCenter
                            }
                        )
                        .systemBarsPadding()
                        .padding(vertical = 8.dp, horizontal = 16.dp)
                        .size(32.dp)
                }
                    .clickable { model.toolbarToLiveOrArchive() }
            ) {
                // Outside fullscreen the icon names the other mode: archive while live, and live
                // while in the archive. The close icon alone gets 8 dp of padding.
                Icon(
                    if (fullscreen) {
                        Icons.Default.Close
                    } else if (!stateTimeline.isArchive) {
                        imageVector(R.drawable.ic_archive)
                    } else {
                        imageVector(R.drawable.ic_live)
                    },
                    tint = Color.White,
                    modifier = if (fullscreen) {
                        Modifier.padding(8.dp)
                    } else {
                        Modifier
                    },
                    contentDescription = null,
                )
            }
        }

        LaunchedEffect(
            stateTimeline.collapsed
        ) {
            // This and the fullscreen effect both set status bar visibility, and whichever ran
            // last wins.
            systemUiController.isStatusBarVisible = !stateTimeline.collapsed
        }
        // Rekeyed only on bounds, so a change of title, mode or time updates the
        // picture-in-picture title only after the next bounds change.
        LaunchedEffect(Unit, videoViewBounds) {
            // App receives null when makePipParams declines, as on a device without
            // picture-in-picture. The title joins the app name and the camera name with a dash,
            // then adds the edit mode's name and the timeline time, each preceded by
            // title_separate.
            App.setPipParams(
                makePipParams(
                    context,
                    context
                        .getString(R.string.an4_name)
                        .plus(" - " + stateCamera.name)
                        .plus(
                            context.getString(R.string.title_separate) +
                                    stateEdit.mode?.name +
                                    context.getString(R.string.title_separate) +
                                    stateTimeline.time.formatForPip(context)
                        ),
                    videoViewBounds.toRect()
                )
            )
        }
    }

    // While the flag is set the picker shows, limited to the timeline's allowed range and days;
    // dismissing it only clears the flag.
    if (showDatePicker) {
        MaterialDateTimePicker(
            stateTimeline.time,
            stateTimeline.allowedPickerRange,
            stateTimeline.allowedPickerDays,
            { showDatePicker = false },
            { selectedTime ->
                model.stopPlayback()
                // Playback is stopped before the new time is set, and the picker closes only after
                // both calls.
                model.setTimeByUser(selectedTime)
                showDatePicker = false
            }
        )
    }

}

/**
 * Starts the export service once a bundle is present and every needed permission is granted.
 * Storage write is asked only up to API 32 and notifications only from API 33, so each version
 * asks for one permission.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
private fun ExportStarter(startExportBundle: Bundle?, onStarted: () -> Unit) {
    // The permission list is rebuilt from the API level on each composition, while the permission
    // state comes from the library's remember call.
    val context = LocalContext.current
    val permissions = ArrayList<String>()
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissions.add("android.permission.POST_NOTIFICATIONS")
    }
    val permissionState = rememberMultiplePermissionsState(permissions)
    // Keyed on the grant state as well, so once the user grants the request the effect reruns and
    // starts the pending export. If the user refuses, nothing starts until the bundle or the grant
    // changes.
    LaunchedEffect(startExportBundle, permissionState.allPermissionsGranted) {
        // A null bundle means no export is pending, so nothing is asked for or started.
        if (startExportBundle != null) {
            if (permissionState.allPermissionsGranted) {
                Timber.d("export start, has permissions")
                // The whole bundle goes to the service as intent extras and is sent with a plain
                // startService call.
                val intent = Intent(context, MediaExportService::class.java)
                intent.putExtras(startExportBundle)
                context.startService(intent)
                // The caller's callback runs only after the service has been started, never on the
                // permission path.
                onStarted()
            } else {
                Timber.d("export start, request permissions")
                // Only the permissions still missing are logged, one per line, before the system
                // request is launched.
                permissionState.permissions
                    .filter { !it.status.isGranted }
                    .forEach { Timber.d("\t${it.permission}") }
                permissionState.launchMultiplePermissionRequest()
            }
        }
    }
}

/**
 * Draws subtitle text at the bottom start of a padded box that fills its parent, with the caller's
 * modifier applied inside that box.
 */
@Composable
internal fun SubtitlesView(
    modifier: Modifier = Modifier,
    text: String,
) {
    // Empty text draws nothing, not even the padded box.
    if (text.isEmpty()) {
        return
    }
    // The caller's modifier comes after fill and padding, so its offset and size apply inside the
    // padded full-size box.
    Box(
        Modifier
            .fillMaxSize()
            .padding(
                horizontal = Margin.spacing,
                vertical = Margin.s
            )
            .then(modifier),
        contentAlignment = Alignment.BottomStart
    ) {
        OutlinedText(
            text = text,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A long multi-line sample that shows how wrapping and the bottom-start anchor look in the
 * preview.
 */
@Composable
@Preview
private fun SubtitlesView() {
    SubtitlesView(
        text = "l contentBounds=Rect.fromLTRB(0.0, 806.3, 1080.0, 1413.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 806.3, 1080.0, 1413.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 807.3, 1080.0, 1414.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 807.3, 1080.0, 1414.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 807.3, 1080.0, 1414.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 807.3, 1080.0, 1414.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 808.3, 1080.0, 1415.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 808.3, 1080.0, 1415.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 808.3, 1080.0, 1415.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 808.3, 1080.0, 1415.8)\n" +
                "                     fei PlayUrl contentBounds=Rect.fromLTRB(0.0, 809.3, 1080.0, 1416.8)\n" +
                "                     fei PlayUrl contentBoun"
    )
}
