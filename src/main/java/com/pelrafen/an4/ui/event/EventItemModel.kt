/*
 * Backs one alarm event entry in the UI. It keeps a single EventItemState and changes it by
 * copying it. init stores the event, fills in the text fields and, depending on the appearance,
 * starts these jobs: loading the snapshot, checking the alert, setting up the go-to buttons and
 * exporting the video. The snapshot loader and the button setup both write the actions list. Each
 * one keeps what the other has already added, so Share and the go-to buttons survive whichever
 * finishes first. Alert requests run in alertReaction and the event stream runs in
 * eventsStreamReceiving, and uninit cancels both.
 */
package com.pelrafen.an4.ui.event

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.cache.VideoCache
import com.pelrafen.an4.utils.media_export.MediaExport
import com.pelrafen.an4.utils.media_export.MediaExporter
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.an4.utils.network.ImageLoader
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.cloud.IAxxonCloudClient
import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera
import com.pelrafen.model.ServerKind
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.AxxonNextEventType
import com.pelrafen.model.axxonnext.CameraList
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.model.axxonnext.alerts.AlertStateWS
import com.pelrafen.model.axxonnext.alerts.Severity
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import com.bumble.appyx.components.backstack.operation.push
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DateFormat
import java.util.Date
import javax.inject.Inject
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

/**
 * Every state update goes through state.value?.copy, so all updates rely on the state seeded in
 * the init block below and would do nothing if it were null.
 */
class EventItemModel @Inject constructor(
    private val cloudClient: IAxxonCloudClient,
    private val clientProvider: ClientProvider,
    private val imageLoader: ImageLoader,
    private val contentResolver: ContentResolver,
    private val videoCache: VideoCache,
    private val prefs: Prefs,
    internal val features: Features,
    private val analytics: Analytics
) : ViewModelBase<EventItemState>() {

    /**
     * Set only by init. Snapshot, video, button and action code all read it, so calling them
     * before init throws UninitializedPropertyAccessException.
     */
    lateinit var event: AlarmEvent

    /**
     * Kept so that a second downloadVideoshot call made during Progress can cancel the running
     * export; each new export replaces it.
     */
    private var exporter: MediaExporter? = null

    /**
     * Starts from the saved preference. A change triggers a reload at once; if event is not set
     * yet, the lateinit access throws and is swallowed, so the new value only takes effect at the
     * next loadSnapshot.
     */
    var cropImage: Boolean = prefs.cropEventImages
        set(value) {
            if (field != value) {
                field = value
                // Load snapshot immediately
                try {
                    loadSnapshot(event)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }

    /**
     * When true, Live and Archive buttons are left out and init skips the automatic video load.
     */
    private var underCamera: Boolean = false

    /**
     * Both jobs start as empty Job instances, so uninit can cancel them even if no request was
     * ever launched.
     */
    private var alertReaction: Job = Job()

    private var eventsStreamReceiving: Job = Job()

    init {
        // Seeds the state so that the copy calls in every method have a value to copy.
        _state.value = EventItemState()
    }

    private fun checkAlertInProcessing() {
        // An alert in State.none has no review to match, so no check is started.
        if (state.value?.alertState?.state == State.none) {
            return
        }

        CheckAlertInProcessingFlow(clientProvider.last)
            .flowOn(Dispatchers.IO)
            .catch { logCheckAlertInProcessingError(it) }
            .onEach {
                // The flag is true only when the emitted value equals the stored reviewer and the
                // alert is still processing. For example, reviewer "ops" emitted as "ops" with
                // state processing gives true, and the same match in any other state gives false.
                val isCurrent = state.value?.alertState?.reviewer == it
                _state.value = state.value?.copy(
                    isAlertProcessingByMe = isCurrent && (state.value?.alertState?.state == State.processing)
                )
            }
            .launchIn(viewModelScope)
    }

    private fun getAlertsApi(): Flow<ClientApi.Alerts> {
        return AlertsFlow(clientProvider.last)
    }

    /**
     * Requests the archive frame at the event time with desired height 10000, limited to the first
     * bounds if there are any. Navigation only happens from the callback, so an error stops it and
     * marks loadingSnapshot as Error instead.
     */
    private fun getCroppedImage(function: (String) -> Unit) {
        getVideoSourceId(event)
            .flatMapConcat { container: CameraList.StreamIdContainer ->
                imageLoader.getArchive(
                    serverId = event.serverId,
                    archive = container,
                    timestamp = event.dateUtc,
                    desiredHeight = 10000,
                    bounds = event.bounds.firstOrNull()
                )
            }
            .flowOn(Dispatchers.IO)
            .onEach { bitmap -> CroppedImageHandler(function, this)(bitmap) }
            .catch {
                Timber.e("error load cropped snapshot: ${it.message}")
                _state.value = state.value?.copy(loadingSnapshot = Loading.Error())
            }
            .launchIn(viewModelScope)
    }

    /**
     * Picks the client by the event's serverId rather than the last client.
     * VideoSourceErrorHandler receives the collector and the error, so it decides what, if
     * anything, is still emitted.
     */
    private fun getVideoSourceId(event: AlarmEvent): Flow<CameraList.StreamIdContainer> {
        val client = clientProvider[event.serverId]

        val source = VideoSourceFlow(client, event)

        return StreamIdFlow(source, this, event)
            .catch { VideoSourceErrorHandler(event)(this, it) }
    }

    /**
     * Shows progress before any request starts, and is called again when cropImage changes.
     */
    private fun loadSnapshot(event: AlarmEvent) {
        _state.value = state.value?.copy(loadingSnapshot = Loading.Progress())

        getVideoSourceId(event)
            .flatMapConcat {
                // Cropped mode asks for a tall frame limited to the first bounds enlarged by 1.2
                // through zoomedBy. Uncropped mode asks for a 480-high frame with no bounds.
                if (cropImage) {
                    imageLoader.getArchive(
                        serverId = event.serverId,
                        archive = it,
                        timestamp = event.dateUtc,
                        10000,
                        bounds = event.bounds.firstOrNull()?.zoomedBy(1.2f)
                    )
                } else {
                    imageLoader.getArchive(
                        serverId = event.serverId,
                        archive = it,
                        timestamp = event.dateUtc,
                        480
                    ).let { bitmaps ->
                        // Outline the event's bounds on a copy of the snapshot
                        flow { bitmaps.collect(SnapshotFlowCollector(this, event)) }
                    }
                }
            }
            .flowOn(Dispatchers.IO)
            .onEach {
                // Force update
                _state.value = state.value?.copy(
                    image = null
                )
                // The image is cleared, then set again 50 ms later, so the two values reach the
                // state as separate updates.
                delay(50.milliseconds)
                // the go-to buttons may have come meanwhile: they stay
                val actions = (state.value?.actions ?: emptyList()).toMutableList()
                // The check keeps Share from being added twice when the snapshot reloads, for
                // example after cropImage changes.
                if (Action.Share !in actions) actions += Action.Share
                _state.value =
                    state.value?.copy(
                        image = it,
                        actions = actions,
                        loadingSnapshot = Loading.Success()
                    )
            }
            .catch {
                // Any failure from source lookup, loading or outlining clears the image and stores
                // the exception in the error state.
                Timber.e(it, "error load snapshot")
                _state.value = state.value?.copy(image = null, loadingSnapshot = Loading.Error(exception = it))
            }
            .flowOn(Dispatchers.Main)
            .launchIn(viewModelScope)
    }

    private fun loadVideoshot(event: AlarmEvent) {
        // The key joins entityId and the event time as a local date-time string, so the same event
        // maps to the same cached file.
        val key = videoCache.makeKey(event.entityId, AxxonNextDateTime(event.dateUtc).toLocalDateTimeString())
        if (videoCache.contains(key)) {
            // A cached file is reported as Success at once and no export runs.
            val uri = videoCache[key]!!
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(
                    videoDownloading = Loading.Success(uri.toString())
                )
            }
        } else {
            // An event with a duration exports from its start to start plus duration seconds, so
            // dateUtc 1000000 with duration 5 gives 1000000..1005000 ms. Otherwise a 4 s window
            // centred on the event is used: 998000..1002000.
            val interval = if (event.duration > 0) {
                TimeInterval(event.dateUtc, event.dateUtc + event.duration * 1000)
            } else {
                TimeInterval(event.dateUtc - 2000, event.dateUtc + 2000)
            }
            // The export writes straight into the cache directory under the same key that the
            // lookup above uses.
            val file = File(videoCache.root, key)
            val client = clientProvider.last

            LoadVideoshotFlow(client, event)
                .flowOn(Dispatchers.IO)
                .catch { handleLoadVideoshotError(it) }
                .onEach { (client, archive) ->
                    val storageId = archive?.archives?.firstOrNull()?.storageId ?: ""
                    // Each export gets a fresh MediaExporter that reports to mediaExportListener.
                    // The times are passed as UTC because the interval is built from dateUtc.
                    exporter = MediaExporter(contentResolver, client, mediaExportListener, event.entityId, file)
                    exporter?.start(
                        type = MediaExport.Type.VIDEO,
                        fileFormat = MediaExport.FileFormat.mp4,
                        beginTime = interval.begin,
                        endTime = interval.end,
                        storageId = storageId,
                        isUtc = true
                    )
                }.launchIn(viewModelScope)
        }
    }

    /**
     * Each callback switches to the Main dispatcher before changing UI state. onPreparing reports
     * nothing.
     */
    private val mediaExportListener = object : MediaExport.Listener {
        override fun onPreparing(percent: Int) {
        }

        override fun onStarted() {
            Timber.i("onStarted")
            viewModelScope.launch(Dispatchers.Main) {
                showExportStarted()
            }
        }

        override fun onDownloading(percent: Int, bytesRead: Long, contentLength: Long) {
            viewModelScope.launch(Dispatchers.Main) {
                showDownloading(percent)
            }
        }

        override fun onSuccess(uri: Uri) {
            Timber.i("onSuccess: $uri")
            viewModelScope.launch(Dispatchers.Main) {
                showExportSuccess(uri)
            }
        }

        override fun onFailed(reason: MediaExport.ErrorReason, message: String) {
            Timber.i("onFailed: $reason")
            viewModelScope.launch(Dispatchers.Main) {
                showExportFailed()
            }
        }
    }

    /**
     * Face sends the entity id with the string produced by getCroppedImage. LPR sends the
     * description, or an empty string if it is null. Any other action pushes NavTarget.Dummy.
     */
    private fun navigateForAction(action: Action, model: EventItemModel, imageBase64: String) {
        val target =
            when (action) {
                Action.Face -> {
                    NavTarget.Face(model.event.entityId, imageBase64)
                }
                Action.LPR -> {
                    NavTarget.Auto(model.event.entityId, model.event.description ?: "")
                }
                else -> NavTarget.Dummy()
            }
        // When App.backstack is null, nothing is pushed.
        App.backstack?.push(target)
    }


    private fun setupButtonsVisibilityForAxxonNext(cameraLocal: Camera?) {
        // Without a local camera the actions are left as they are.
        cameraLocal ?: return
        val canShowOnGeoMap = cameraLocal.location?.valid() ?: false

        // True when the event has at least one bounds entry; an exception while mapping counts as
        // no bounds.
        val hasFaceBounds = try {
            event.bounds.map {
                RectF(it.left, it.top, it.right, it.bottom)
            }.firstOrNull() != null
        } catch (e: Exception) {
            false
        }
        // Face info needs bounds and one of the two face event types. LPR info needs a non-empty
        // plate and one of the two plate event types.
        val canShowFaceInfo =
            hasFaceBounds && (AxxonNextEventType.faceAppeared.toString() == event.type || AxxonNextEventType.listed_face_detected.toString() == event.type)

        val canShowLprInfo = !event.listedInfo?.plate.isNullOrEmpty() &&
                (AxxonNextEventType.plateRecognized.toString() == event.type || AxxonNextEventType.listed_lpr_detected.toString() == event.type)

        val actions = mutableListOf<Action>()
        // Live and Archive are still added when access denies them, only disabled, so the button
        // stays visible but cannot be used.
        if (!underCamera) {
            actions += Action.Live().apply {
                this.enabled = cameraLocal.access.canSeeLive()
            }
        }
        val archives = cameraLocal.archives
        if (archives.isNotEmpty() && !underCamera) {
            actions += Action.Archive().apply {
                this.enabled = cameraLocal.access.canSeeArchive()
            }
        }
        if (canShowOnGeoMap) {
            actions += Action.GeoMap
        }
        if (canShowFaceInfo) {
            actions += Action.Face
        }
        if (canShowLprInfo) {
            actions += Action.LPR
        }

        // a snapshot that came first keeps its Share
        if (state.value?.actions?.contains(Action.Share) == true) actions += Action.Share
        // The whole list is replaced, so repeated setups do not stack duplicate buttons.
        _state.value = state.value?.copy(actions = actions)
    }


    private fun setupButtonsVisibilityForIntellect(client: Client, cameraLocal: Camera?) {
        // Events whose entityId starts with "MACRO:" never get an Archive button.
        val presentInMainEvent = event.entityId.startsWith("MACRO:")
        val intellectClient = client as IntellectClient

        val objects = intellectClient.objects
        // Only objects of the four listed types count as sources. If none matches the event by
        // entityId or sourceId, the method returns and the actions stay unchanged.
        val cameras = objects.filter {
            it.type == "CAM" || it.type == "GRAY" || it.type == "GRELE" || it.type == "ORION_PRO"
        }
        val entity = cameras.find { it.id == event.entityId || it.id == event.sourceId }
            ?: return

        // For a non-CAM source, the camera is the first CAM in the same region. If none is found,
        // hasArchive is false and Live is offered instead.
        val cam =
            if (entity.type == "CAM") {
                entity
            } else {
                objects.find { it.type == "CAM" && entity.regionId == it.regionId }
            }

        val hasArchive = cam != null && !presentInMainEvent

        val actions = mutableListOf<Action>()
        if (hasArchive && cameraLocal != null && !underCamera) {
            actions.add(Action.Archive())
        }


        val plan = intellectClient.floorPlan()
        // This check answers later and appends Plan to whatever actions are current at that
        // moment, not to the local list built in this method.
        if (cameraLocal != null && plan != null) {
            plan.plans()
                .map { plans -> plans.any { it.cameraIds.contains(cameraLocal.id) } }
                .flowOn(Dispatchers.IO)
                .onEach {
                    // Plan available
                    val actions = (state.value?.actions ?: emptyList()).toMutableList()
                    if (it) actions += Action.Plan
                    _state.value = state.value?.copy(actions = actions)
                }.catch { ignoreSetupButtonsError(it) }
                .launchIn(viewModelScope)
        }

        // Live depends on the opposite of hasArchive, so Archive and Live never appear together
        // for Intellect.
        if (!hasArchive && !underCamera) {
            actions.add(Action.Live())
        }

        if (cameraLocal != null) {
            if (cameraLocal.location?.valid() == true) {
                actions += Action.GeoMap
            }
        }
        // a snapshot that came first keeps its Share
        if (state.value?.actions?.contains(Action.Share) == true) actions += Action.Share
        _state.value = state.value?.copy(actions = actions)
    }


    private fun setupGotoButtons() {
        // The watermark is the cloud username for cloud servers, the server's username otherwise,
        // or empty when username watermarking is not forced. Button setup is then chosen by server
        // kind, and any other kind adds no buttons.
        GotoButtonsMapFlow(clientProvider.last, this)
            .flowOn(Dispatchers.IO)
            .catch { onGotoButtonsError(it) }
            .onEach {
                val (client, camera) = it
                val watermark = if (client.configuration().permission().restrictions.force_username_watermarking) {
                    if (client.server.isCloud) {
                        cloudClient.username
                    } else {
                        client.server.username
                    }
                } else {
                    ""
                }
                _state.value = state.value?.copy(watermarkText = watermark)

                when (client.server.kind) {
                    ServerKind.AxxonNext -> {
                        setupButtonsVisibilityForAxxonNext(camera)
                    }

                    ServerKind.Intellect -> {
                        setupButtonsVisibilityForIntellect(client, camera)
                    }

                    else -> {}
                }

            }
            .launchIn(viewModelScope)
    }

    /**
     * If the alert is already processing with this server's username as reviewer,
     * emitAlertReviewStarted runs instead of emitBeginAlertResult. The emitted Boolean becomes
     * isAlertProcessingByMe.
     */
    fun beginAlertReview() {
        Timber.i("begin alert review")
        _state.value = state.value?.copy(isAlertInProgress = true)

        alertReaction = clientProvider.last
            .flatMapConcat { client ->
                val cur = state.value?.alertState
                if (cur?.state == State.processing && cur.reviewer == client.server.username) {
                    flow { emitAlertReviewStarted() }
                } else {
                    flow { emitBeginAlertResult(client, this@EventItemModel) }
                }
            }
            .flowOn(Dispatchers.IO)
            .catch {
                Timber.e("begin alert error")
                // An error clears both flags, so the UI shows neither a pending request nor
                // ownership.
                _state.value = state.value?.copy(isAlertInProgress = false, isAlertProcessingByMe = false)
            }
            .onEach {
                Timber.i("begin alert result: $it")
                _state.value = state.value?.copy(isAlertInProgress = false, isAlertProcessingByMe = it)
                analytics.uiAction("Event", "beginAlertReview")
            }
            .launchIn(viewModelScope)
    }

    /**
     * Success resets only isAlertProcessingByMe; isAlertInProgress is left as it is.
     */
    fun cancelAlertReview() {
        Timber.i("cancel alert review..")

        alertReaction = getAlertsApi()
            .let { CancelAlertReviewFlow(it, this) }
            .flowOn(Dispatchers.IO)
            .catch { handleCancelAlertReviewError(it) }
            .onEach {
                Timber.i("cancel alert result: $it")
                _state.value = state.value?.copy(isAlertProcessingByMe = false)
            }
            .launchIn(viewModelScope)
    }

    /**
     * isAlertInProgress is set before the request and cleared on both success and error.
     */
    fun completeAlert(severity: Severity, message: String = "") {
        _state.value = state.value?.copy(isAlertInProgress = true)

        alertReaction = getAlertsApi()
            .let { CompleteAlertFlow(it, this, message, severity) }
            .flowOn(Dispatchers.IO)
            .catch {
                Timber.e(it, "complete alert error")
                _state.value = state.value?.copy(isAlertInProgress = false)
            }
            .onEach {
                Timber.i("complete alert success: $it")
                analytics.uiAction("Event", "completeAlert")
                _state.value = state.value?.copy(isAlertInProgress = false, isAlertProcessingByMe = false)
            }
            .launchIn(viewModelScope)
    }

    fun onAction(action: Action) {
        analytics.uiAction("Event", "action ${action.javaClass.simpleName}")
        // Every action resets videoDownloading to Idle before it is handled.
        _state.value = state.value?.copy(videoDownloading = Loading.Idle)
        when (action) {

            is Action.Live, is Action.Archive -> {
                // Live and Archive both open the camera at the event time and on the event's
                // server, and differ only in the player state.
                val playerState = if (action is Action.Live) Player.State.Live else Player.State.Archive
                App.backstack?.push(
                    NavTarget.Camera(event.entityId, "", event.dateUtc, playerState, event.serverId)
                )
            }

            is Action.GeoMap -> {
                App.backstack?.push(
                    NavTarget.Map(event.entityId)
                )
            }

            is Action.Plan -> {
                App.backstack?.push(
                    NavTarget.Plan(event.entityId)
                )
            }

            is Action.Face, is Action.LPR -> {
                // Face and LPR wait for the cropped image, so a failed load means no navigation.
                getCroppedImage {
                    navigateForAction(action, this, it)
                }
            }

            is Action.BeginAlert -> {
                beginAlertReview()
            }

            is Action.CancelAlert -> {
                cancelAlertReview()
            }

            is Action.CompleteAlert -> {
                completeAlert(action.severity, action.message)
            }

            else -> {
                // Nothing
            }
        }
    }

    fun downloadVideoshot() {
        analytics.uiAction("Event", "downloadVideoshot")
        // The download acts as a toggle: Idle or Error starts an export, Progress cancels it and
        // returns to Idle, and Success does nothing.
        when (state.value?.videoDownloading) {
            is Loading.Idle, is Loading.Error -> {
                loadVideoshot(event)
            }

            is Loading.Progress -> {
                exporter?.cancel()
                _state.value = state.value?.copy(videoDownloading = Loading.Idle)
            }

            else -> {
                // Nothing
            }
        }
    }

    /**
     * Must be called before any other method that reads event. Both time strings use the default
     * locale's formats for the event's UTC instant.
     */
    fun init(event: AlarmEvent, appearance: Appearance = Appearance.LIST, underCamera: Boolean = false) {
        Timber.d("init event item with: $event")
        this.event = event
        this.underCamera = underCamera
        _state.value = state.value?.copy(
            type = event.typeName,
            source = event.entityName,
            time = DateFormat.getTimeInstance().format(Date(event.dateUtc)),
            dateNtime = DateFormat.getDateTimeInstance().format(Date(event.dateUtc)),
            detector = event.detector ?: "",
            durationSec = event.duration,
            description = event.description ?: "",
            unixTime = event.dateUtc,
            alertState = event.alertState,
            loadingSnapshot = Loading.Idle,
            videoDownloading = Loading.Idle
        )
        when (appearance) {
            Appearance.LIST, Appearance.TILE -> {
                loadSnapshot(event)
                checkAlertInProcessing()
            }

            // TABLE only fills in the text fields and starts no loading.
            Appearance.TABLE -> {

            }

            Appearance.FEED -> {
                setupGotoButtons()
                checkAlertInProcessing()
                loadSnapshot(event)
                // The video loads automatically only in FEED, only if the preference allows it,
                // and never under a camera.
                if (prefs.autoLoadEventVideo && !underCamera) {
                    loadVideoshot(event)
                }
            }
        }
    }

    /**
     * Replaces alertState only; isAlertProcessingByMe is not recomputed here.
     */
    fun updateAlertState(alertState: AlertState) {
        _state.value = state.value?.copy(alertState = alertState)
    }

    /**
     * Flows started by loadSnapshot, setupGotoButtons or loadVideoshot are not cancelled here;
     * they run until viewModelScope ends.
     */
    fun uninit() {
        _state.value = state.value?.copy(image = null)
        alertReaction.cancel()
        eventsStreamReceiving.cancel()
    }

    fun subscribeEvents() {
        Timber.i("begin events stream")

        // flatMapConcat takes one client stream at a time, so a later client is only subscribed
        // after the previous stream completes. Alert and AlertStateWS both end in
        // updateAlertState, and any other type is ignored.
        eventsStreamReceiving = clientProvider.last
            .flatMapConcat { subscribeEvents(it) }
            .let { AlertEventFilterFlow(it) }
            .let { AlertIdFilterFlow(it, this) }
            .flowOn(Dispatchers.IO)
            .onEach {
                Timber.i("on event state received: $it")
                when (it) {
                    is Alert -> updateAlertState(it.state())
                    is AlertStateWS -> updateAlertState(it.toAlertState())
                }
            }
            .catch { onEventsStreamError(it) }
            .launchIn(viewModelScope)
    }
}
