/*
 * Builds a detail panel for one camera: a title block, then a lazy list with live video, recent
 * events, alerts and macro actions. A CameraModel, stored under a key made from id and cameraId,
 * feeds the title, video and alerts. Its live playback starts in a DisposableEffect and follows
 * the host's resume and pause. Events and actions each get their own view model, which loads data
 * for the camera. Tapping an event or alert tile opens EventDetailDialog, and tapping the video
 * calls onCameraClick.
 */
package com.pelrafen.an4.ui.multicam.views

import android.annotation.SuppressLint
import android.os.Build
import androidx.annotation.OptIn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.actions.ObjectActionsModel
import com.pelrafen.an4.ui.actions.ObjectActionsState
import com.pelrafen.an4.ui.camera.CameraModel
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.camera.VideoState
import com.pelrafen.an4.ui.camera.views.MediaView
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.DetectorsModel
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailDialog
import com.pelrafen.an4.ui.utils.events.EventsRow
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.MacroAction
import com.pelrafen.utils.ui.Chip
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.google.accompanist.flowlayout.FlowCrossAxisAlignment
import com.google.accompanist.flowlayout.FlowRow
import timber.log.Timber

@OptIn(UnstableApi::class)
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
fun MapItemDetails(
    modifier: Modifier = Modifier,
    id: Long = -1L,
    cameraId: String = "",
    onCameraClick: ()-> Unit = {}
) {
    // The key joins the two values as text, so the default id -1 with camera "c" gives "-1c". Each
    // distinct key holds its own model in the ViewModelStore. The factory runs only when no model
    // exists under that key, and it casts the component's result without checking modelClass.
    val model:CameraModel = viewModel(
        key = "$id$cameraId",
        factory = object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T: ViewModel> create(modelClass: Class<T>): T = App.component.cameraViewModel() as T
        }
    )

    // CameraViewState() is shown until the LiveData has a value.
    val state by model.state.observeAsState(CameraViewState())

    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on cameraId, so a new camera first disposes the old effect, which stops playback and
    // removes the observer, and then starts the model again.
    DisposableEffect(cameraId) {
        startCameraEffect(cameraId, model, lifecycleOwner, this)
    }

    Column(
        modifier = Modifier
            .padding(horizontal = Margin.spacing)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.size(Margin.M))
        Titles(state)
        // No horizontal padding here, because the enclosing Column already pads the sides by
        // Margin.spacing.
        val padding = PaddingValues(0.dp, Margin.T, 0.dp, Margin.spacing)
        LazyColumn(contentPadding = padding) {
            // Adds four items in fixed order: video, events, alerts, actions.
            buildDetailsLazyColumn(model, onCameraClick, cameraId, this)
        }
    }

}

/**
 * Starts playback in live mode straight away, then links the owner's resume and pause to the
 * model. Adding an observer to an owner that is already resumed replays the missed events, so
 * onLifecycleStart also runs right away. DisposableEffect calls the returned result when the key
 * changes or the composable leaves.
 */
private fun startCameraEffect(
    cameraId: String,
    model: CameraModel,
    owner: LifecycleOwner,
    scope: DisposableEffectScope
): DisposableEffectResult {
    Timber.d("init: $cameraId")
    model.start(
        cameraId = cameraId,
        targetState = Player.State.Live,
    )
    val observer = object: LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.onLifecycleStart()
                Lifecycle.Event.ON_PAUSE -> model.onLifecycleStop()
                else -> {}
            }
        }
    }
    owner.lifecycle.addObserver(observer)
    return object: DisposableEffectResult {
        override fun dispose() {
            // The observer is removed before playback stops, so no later pause event reaches a
            // model that has already been stopped.
            owner.lifecycle.removeObserver(observer)
            // Playback stops when the effect leaves, but the instance stays in the ViewModelStore
            // under its key, so the next start with the same id and camera gets the same object.
            model.stopPlayback()
        }
    }
}


private fun LazyListScope.buildDetailsLazyColumn(
    model: CameraModel,
    onCameraClick: () -> Unit,
    cameraId: String,
    scope: LazyListScope
) {
    scope.item {
        Spacer(modifier = Modifier.size(Margin.L))
        Video(model, onCameraClick)
    }
    // Events use a separate model, keyed by server and camera rather than by id.
    scope.item { Detectors(cameraId) }
    scope.item {
        // The alert state is observed, so alerts that load later show; a null state becomes an
        // empty list, which hides the section.
        val list = model.stateAlerts.observeAsState().value?.items ?: emptyList()
        Alerts(list)
    }
    scope.item { Actions(cameraId) }
}

@Composable
private fun Actions(cameraId: String) {
    // No key is given, so one ObjectActionsModel per ViewModelStoreOwner is reused for every
    // camera. Only the LaunchedEffect below switches it to a new camera.
    val model: ObjectActionsModel = viewModel(
        factory = object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.objectActionsModel() as T
        }
    )

    val state by model.state.observeAsState(ObjectActionsState())

    // Runs on first composition and again whenever cameraId changes.
    LaunchedEffect(cameraId) {
        model.init(cameraId)
    }

    // This brace-less if guards only the Column, so an empty action list renders nothing at all.
    if (state.actions.isNotEmpty())

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.size(Margin.L))
            Text(
                text = "Actions",
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(modifier = Modifier.size(Margin.M))
            FlowRow(
                mainAxisSpacing = Margin.M,
                crossAxisAlignment = FlowCrossAxisAlignment.End,
                crossAxisSpacing = Margin.M
            ) {
                // Each action becomes a chip, and a tap runs executeAction for that action.
                state.actions.forEach {
                    Chip(
                        text = it.name,
                        onClick = { executeAction(model, it) }
                    )
                }
            }
        }
}

@Composable
private fun Alerts(list: List<AlarmEvent>) {
    // Holds the tapped alert, with null meaning no detail is open. It is remembered inside this
    // list item.
    var alarmEvent: AlarmEvent? by remember { mutableStateOf(null) }

    if (list.isNotEmpty())

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.size(Margin.L))
            Text(
                text = "Alerts",
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(modifier = Modifier.size(Margin.M))
            // The handler returns true only for Click, after storing the tapped alert. Every other
            // action returns false.
            EventsRow(
                items = list,
                appearance = Appearance.TILE,
                onAction = { action: Action, alertEvent: AlarmEvent ->
                    if (action is Action.Click) {
                        alarmEvent = alertEvent
                        true
                    } else false
                }
            )
        }

    // Composed even when the list is empty, receiving the selected alert (possibly null) and the
    // whole list.
    EventDetailDialog(
        event = alarmEvent,
        list = list,
        onDismiss = { alarmEvent = null }
    )
}

@Composable
private fun Detectors(cameraId: String) {
    val context = LocalContext.current
    val prefs: Prefs = remember { App.component.prefs() }
    val smartEventType = remember { AxxonNextEventSmartType(context) }

    // The key joins serverId and cameraId, so server "s1" and camera "7" give "s17". init runs
    // once, inside the factory, with the values at creation. A model already stored under that key
    // is returned without another init.
    val model: DetectorsModel = viewModel(
        key = "${prefs.serverId}$cameraId",
        factory = object: ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T: ViewModel> create(modelClass: Class<T>): T = App.component.detectorsModel().also {
                it.init(
                    serverId = prefs.serverId,
                    cameraId = cameraId,
                    smartEventType = smartEventType
                )
            } as T
        }
    )

    val state by model.state.observeAsState(EventsState())

    var alarmEvent: AlarmEvent? by remember { mutableStateOf(null) }

    // Wrapped in rememberUpdatedState so the effect reads the latest owner without being restarted
    // when the owner changes.
    val currentLifecycleOwner by rememberUpdatedState(LocalLifecycleOwner.current)

    // Keyed on the model, so a change of cameraId registers the observer again for the new
    // model; the old one is stopped when its observer is removed.
    DisposableEffect(model) {
        val observer = object: LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    // Unlike the camera, which follows resume and pause, events follow start and
                    // stop. Adding the observer to a started owner calls onLifecycleStart at once.
                    Lifecycle.Event.ON_START -> model.onLifecycleStart()
                    Lifecycle.Event.ON_STOP -> model.onLifecycleStop()
                    else -> {}
                }
            }
        }
        currentLifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The model is stopped explicitly, because removing the observer delivers no ON_STOP.
            model.onLifecycleStop()
            currentLifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Visibility depends on model.events itself, while the loading and pagination flags come from
    // the observed state.
    if (model.events.isNotEmpty())
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.size(Margin.L))
        Text(
            text = "Events",
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.size(Margin.M))
        EventsRow(
            items = model.events,
            appearance = Appearance.TILE,
            loading = state.loading,
            canPaginate = state.canPaginate,
            onLoadMore = model::loadMore,
            onAction = { action: Action, event: AlarmEvent ->
                if (action is Action.Click) {
                    alarmEvent = event
                    true
                } else {
                    false
                }
            }
        )
    }

    // Gets the full event list along with the selected event.
    EventDetailDialog(
        event = alarmEvent,
        list = model.events,
        onDismiss = { alarmEvent = null }
    )
}

@Composable
private fun Titles(state: CameraViewState) {
    Text(
        text = state.name,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold
    )
    // The !! below holds, because this check already proved cameraInfo and its comment are
    // non-null and non-empty.
    if ((state.cameraInfo?.comment?.length ?: 0) > 0)
        Text(
            text = state.cameraInfo!!.comment,
            style = MaterialTheme.typography.titleMedium
        )

    // Recomputed only when cameraInfo changes. listOfNotNull drops nulls and the filter drops
    // blanks, so vendor "V1", model "M2" and a null address give "V1 • M2".
    val description = remember(state.cameraInfo) {
        listOfNotNull(
            state.cameraInfo?.vendor,
            state.cameraInfo?.model,
            state.cameraInfo?.ipAddress,
        ).filter { it.isNotEmpty() }.joinToString(" • ")
    }
    if (description.isNotEmpty())
        Text(
            text = description,
            style = MaterialTheme.typography.titleMedium
        )
}

@Composable
private fun Video(model: CameraModel, onClick: () -> Unit) {
    val context = LocalContext.current
    // Observes the same LiveData as MapItemDetails, so this item recomposes on its own when the
    // state changes.
    val state = model.state.observeAsState(CameraViewState()).value
    val stateTimeline = model.stateTimeline.observeAsState(TimelineState()).value
    // The player is created once per composition; later recompositions reuse it and give it the
    // listener of the current model, which changes with the camera.
    val player = remember {
        ExoVideoView(context)
    }.apply {
        setListener(model.videoViewListener)
    }

    // Restarts whenever state.video changes by equality. On SDK 23 and below it neither plays nor
    // stops anything.
    LaunchedEffect(state.video) {
        when {
            Build.VERSION.SDK_INT <= 23 -> {}
            state.video is VideoState.PlayUrl -> {
                Timber.d("play url ${state.video.url}")
                player.play(
                    url = state.video.url,
                    authHeader = state.video.authHeader
                )
            }

            else -> {
                Timber.d("stop playback, vlcState=${state.video?.javaClass?.simpleName}")
                // Any other video state, null included, stops the player.
                player.stop()
            }
        }
    }

    // The view is full width, capped at Size.H2 and kept at a 16:9 ratio. A tap anywhere on it
    // calls onClick.
    MediaView(
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = Size.H2)
            .aspectRatio(16 / 9f)
            .clip(MaterialTheme.shapes.medium)
            .clickable(onClick = onClick),
        state = state,
        timelineState = stateTimeline,
        exoVideoView = player
    )
}

/**
 * Sends the action's id() to the model, which executes it.
 */
private fun executeAction(model: ObjectActionsModel, action: MacroAction) {
    with(action) {
        model.execute(id())
    }
}
