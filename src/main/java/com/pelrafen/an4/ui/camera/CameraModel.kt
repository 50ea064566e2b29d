/*
 * Runs one camera screen. It resolves the server client and the camera, picks a player for live or
 * archive viewing and swaps it when needed, and keeps archive intervals and preview snapshots
 * loaded around the visible timeline window. start must run first: on an IO coroutine it fills
 * client and camera, then hands stream setup to LoadVideoStreamsCoroutine, and several entry
 * points return early while those fields are null. Player callbacks come in through the inner
 * listener classes, which post to Main and update the LiveData states. The shared fields time,
 * visible, loaded, intervals, snapshots and imagedInterval tie the timeline, archive loading and
 * snapshot batching together.
 */
package com.pelrafen.an4.ui.camera

import android.graphics.Bitmap
import android.os.Build
import android.os.Looper
import androidx.annotation.OptIn
import androidx.compose.runtime.toMutableStateList
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.alerts.AlertsState
import com.pelrafen.an4.ui.alerts.toAlarmEvent
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.audio.AudioPlayer
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.BitmapVideoFrame
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.an4.utils.network.Connectivity
import com.pelrafen.an4.utils.players.EmptyPlayer
import com.pelrafen.an4.utils.players.PlaybackManager
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.players.PlayerMJPEG
import com.pelrafen.an4.utils.players.PlayerVLC
import com.pelrafen.an4.utils.players.PlayerWS
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.api.cloud.IAxxonCloudClient
import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.deepCopy
import com.pelrafen.model.Camera
import com.pelrafen.model.Event
import com.pelrafen.model.ServerKind
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.Statistic
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateWS
import com.pelrafen.model.axxonnext.state_events.CameraRecordState
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.BitmapUtils
import com.pelrafen.utils.tickerFlow
import com.pelrafen.utils.ui.Loading
import com.bumble.appyx.components.backstack.operation.replace
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.SortedSet
import java.util.TimeZone
import java.util.concurrent.ConcurrentSkipListSet
import javax.inject.Inject
import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Dependencies arrive by injection. The main screen state lives in the base class's _state and is
 * read back through state; the other four screen states are separate LiveData fields below.
 */
class CameraModel @Inject constructor(
    private val cloudClient: IAxxonCloudClient,
    internal val clientProvider: ClientProvider,
    internal val prefs: Prefs,
    private val bitmapCache: BitmapCache,
    internal val features: Features,
    private val connectivity: Connectivity,
    private val playbackManager: PlaybackManager,
    internal val analytics: Analytics,
) : ViewModelBase<CameraViewState>() {

    /**
     * Each of these four is seeded with a default in init, so the many value?.copy(...) updates
     * below always find a value to copy.
     */
    val stateEdit = MutableLiveData<CameraEditState>()
    val stateTimeline = MutableLiveData<TimelineState>()
    val stateSettings = MutableLiveData<CameraSettingsState2>()
    val stateAlerts = MutableLiveData<AlertsState>()

    /**
     * Playback state to restore later. onLifecycleStop and editMode record the player's state
     * here, and onLifecycleStart and editMode(null) restart playback when it was a playing state.
     * cancel and onLifecycleDestroy reset it to Live.
     */
    private var targetState: Player.State = Player.State.Stopped

    /**
     * A 10 s step. Export needs at least two steps of archive, the export interval is one step
     * long and its visible window three steps long, and an event without a duration gets a 3000 ms
     * window (10 000 × 0.6 / 2).
     */
    internal val stepSizeMs = 10_000L
    internal val exportIntervalMaxLenMs = 3600_000L
    private val intervalWalkingCountLimit = 1000

    /**
     * Starts as EmptyPlayer so calls never need a null check. makePlayer builds or reuses the real
     * player, and the old one is destroyed only when a different object replaces it.
     */
    internal var player: Player = EmptyPlayer
    internal var client: Client? = null
    internal var camera: Camera? = null
    /**
     * -1 means unset. start swaps a -1 argument for prefs.serverId.
     */
    internal var serverId = -1L
    private var cameraId = ""

    /**
     * When true: VLC may be ruled out on API 23 and below for Intellect servers, players receive
     * the stream statistic, the MJPEG speaker is off, Export, Dewarp and Snapshots are hidden, and
     * player time updates do not trigger archive loading.
     */
    internal var multicam = false
    /**
     * Cleared by cancel and onLifecycleDestroy. While false, setPlayMethodOneTime and
     * setTargetState do nothing, incoming events are dropped, and start goes on to load the video
     * streams.
     */
    internal var isInitialized = false
    private var hasTelemetry: Boolean = false
    /**
     * Set when a batch of snapshots is requested from the player, and cleared by onImageOfBatch on
     * the last frame. While set, loadSnapshotsIfNeed starts no new batch.
     */
    private var batchSnapshotLoading = false

    /**
     * Current timeline position in epoch milliseconds. It is the start point for archive playback
     * and snapshots; 0 makes buildDeepLink fall back to now().
     */
    internal var time = 0L

    internal var liveStreams: List<VideoStreamInfo> = emptyList()

    /**
     * A bare Job, so the first cancel() has something valid to cancel. intervalsLoadingFlag stays
     * true from a request until its result or error, and blocks loadArchiveIfNeed and the periodic
     * loader.
     */
    private var intervalsLoading: Job = Job()
    internal var intervalsLoadingFlag = false
    private var periodicArchLoading: Job = Job()

    internal var archiveIntervalJumping: Job = Job()

    /**
     * Archive intervals merged by mergeIntervalsList. loaded is the span already requested from
     * the server, and it is widened after each successful load.
     */
    internal var intervals: MutableList<TimeInterval> = ArrayList()
    internal var loaded: TimeInterval = TimeInterval.empty()
    /**
     * Archive depth cut to now(). It is a val changed in place with set, so code holding this
     * object sees each update.
     */
    internal val archiveInterval: TimeInterval = TimeInterval.empty()

    internal val visible: TimeInterval = TimeInterval.empty()
    internal val exportInterval: TimeInterval = TimeInterval.empty()

    /**
     * Undefined makes loadIntervals refuse to run; start sets Minute.
     */
    internal var loadableLevel: ThresholdLevel = ThresholdLevel.Undefined

    internal var speed = PlayingSpeed()

    /**
     * The one-slot extra buffer lets emit return without suspending while the collector is busy.
     * start samples this flow every 500 ms and drops repeats before asking the player for a
     * snapshot.
     */
    internal val manualTimeUpdatingFlow = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    /**
     * Filled in start: empty for cloud servers, otherwise a token header or the server's basic
     * auth header. It is sent with every VLC play URL.
     */
    private var authHeader = ""

    /**
     * Camera ids that goNeighborCamera cycles through, with wrap-around at both ends.
     */
    private var neighbors: List<String> = emptyList()

    /**
     * A concurrent sorted set, so frames added by handleBitmapVideoFrame and read by loadSnapshots
     * need no extra locking; the order comes from BitmapVideoFrame's own comparison.
     * imagedInterval is the span these frames cover.
     */
    internal val snapshots = ConcurrentSkipListSet<BitmapVideoFrame>()
    internal val imagedInterval: TimeInterval = TimeInterval.empty()

    internal var emptyBitmap: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /**
     * The pending automatic restart scheduled by onStopPlayback. stopPlayback, onLifecycleStop and
     * onLifecycleDestroy cancel it.
     */
    internal var jobVideoRestartDelay: Job = Job()

    /**
     * Up to restartsCount automatic restarts after broken streams. onStopPlayback counts
     * restartsCounter down and stops retrying at zero.
     */
    internal val restartsCount = 10
    internal var restartsCounter = restartsCount

    /**
     * setTimeByPlayer moves the timeline marker only while this is true.
     */
    internal var isTimeFinal = true

    internal val df = DateFormat.getDateTimeInstance()

    init {
        _state.value = CameraViewState()
        stateEdit.value = CameraEditState()
        stateTimeline.value = TimelineState()
        stateSettings.value = CameraSettingsState2()
        stateAlerts.value = AlertsState()
        // drop(1) skips the first emitted value, so only later changes in connectivity replay the
        // lifecycle start or stop path.
        connectivity.flow
            .drop(1)
            .onEach { hasConnection ->
                Timber.w("has connection: $hasConnection")
                if (hasConnection) {
                    onLifecycleStart()
                } else {
                    onLifecycleStop()
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * The statistic given to the last makePlayer call. setPlayMethodOneTime reuses it to rebuild
     * the player for the same stream.
     */
    private var lastStreamInfo = Statistic()

    val videoViewListener: VideoView.Listener = object : VideoView.Listener {}

    /**
     * Ten seconds: both arguments of the periodic archive ticker, and the look-back window used
     * when nothing is loaded yet.
     */
    private val doloadingPeriod = 10L

    /**
     * Handles timeline gestures and time setting for this model; setTimeByUser and
     * toolbarToLiveOrArchive go through it.
     */
    val timelineInteraction: TimelineInteraction = CameraTimelineInteraction(this)

    private var listeningCamerasStateChanges: Job = Job()

    /**
     * Rounds down to a multiple of unit for values of zero or more, for example align(12_345,
     * 1000) = 12_000. Kotlin's rem keeps the sign, so a negative value rounds toward zero:
     * align(-1500, 1000) = -1000.
     */
    private fun align(value: Long, unit: Long): Long {
        return value - value.rem(unit)
    }

    private fun buildDeepLink(client: Client, archiveId: String, storageId: String) {
        // time is 0 before any position is set, so the link uses the current moment instead.
        val t = time.takeIf { it != 0L } ?: now()
        val uri = client.server.url?.newBuilder()
            ?.scheme("http")
            ?.port(80)
            ?.fragment(null)
            ?.addEncodedPathSegments("archive/media")
            ?.addEncodedPathSegments(archiveId)
            ?.addEncodedPathSegment(AxxonNextDateTime(t).toServerTimeString())
            ?.addEncodedQueryParameter("archive", StringUtils.withHosts(storageId))
            ?.build()?.toString() ?: ""
        val deepLink = uri.replace("http://", "pelrafen://")
        _state.value = state.value?.copy(deepLink = deepLink)
    }

    /**
     * Stops the player, applies the change, then resumes playback if it was playing before, or
     * else shows one snapshot so the view reflects the change.
     */
    private fun doWithPlaybackRestart(playerArg: Player, action: (Player) -> Unit) {
        val wasPlaying = isPlaying()
        playerArg.stop()
        action(playerArg)
        if (wasPlaying) {
            startPlayback()
        } else {
            playerArg.snapshot()
        }
    }

    /**
     * true sets up the export selection and false tears it down. Setup first stops playback and
     * shows a still frame, so the selection is made on a paused image.
     */
    private fun exportVideoInternal(start: Boolean) {
        Timber.i("Export: $start")
        if (start) {
            stopPlayback()
            snapshot()

            // Under 20 s of archive there is no room for a one-step margin on each side. Nothing
            // is set up then, playback stays stopped and the analytics event is skipped.
            if (archiveInterval.length < 2 * stepSizeMs) {
                return
            }
            // Keeps a full step between time and both archive ends. Example: archive 0..60 000 and
            // time 55 000 gives 50 000.
            time = time.coerceIn(
                archiveInterval.begin + stepSizeMs,
                archiveInterval.end - stepSizeMs
            )

            // The visible window is three steps and the export interval one step, both placed at
            // time by TimeInterval.createAt.
            visible.set(TimeInterval.createAt(time, stepSizeMs * 3))
            exportInterval.set(TimeInterval.createAt(time, stepSizeMs))
            stateTimeline.value = stateTimeline.value?.copy(visibleInterval = visible, exportInterval = exportInterval)
            analytics.timelineAction("export: ${exportInterval.length / 1000} sec")
        } else {
            exportInterval.clear()
            stateTimeline.value = stateTimeline.value?.copy(exportInterval = TimeInterval.empty())
            _state.value = state.value?.copy(startExportBundle = null)
        }
        analytics.uiAction("Camera", "export")
    }

    /**
     * Stores one batch frame three ways: in the sorted set, in imagedInterval and in the bitmap
     * cache. The cache key uses the time aligned down to the second, matching the keys
     * loadSnapshots checks. The bitmap must be non-null here.
     */
    private fun handleBitmapVideoFrame(snapshots: SortedSet<BitmapVideoFrame>, bvf: BitmapVideoFrame) {
        snapshots.add(bvf)
        imagedInterval.include(bvf.dateUtc)
        val key = bitmapCache.makeKey(serverId, cameraId, align(bvf.dateUtc, 1000L))
        bitmapCache.put(key, bvf.bitmap!!)
        Timber.v("loaded snapshot in batch: t=${bvf.dateUtc} ${Date(bvf.dateUtc)}, h=${bvf.bitmap?.height}, imagedInterval=${imagedInterval.length}")
        // The marks update is posted to Main because this is reached from a player callback.
        viewModelScope.launch(Dispatchers.Main) {
            stateTimeline.value = stateTimeline.value?.copy(snapshotMarks = snapshots.map { it.dateUtc })
        }
    }

    internal fun isPlaying(): Boolean {
        return player.state.isPlaying
    }

    internal fun isSpeakerEnabled(): Boolean {
        // Sound is only used at normal speed 1, whatever the saved preference says.
        return prefs.isSpeakerEnabled && speed.speed == 1
    }

    /**
     * Stops playback if needed, sets the time through the timeline interaction, then either
     * restarts 100 ms later on a coroutine or shows a still frame at the new time.
     */
    internal fun jumpTo(target: Long) {
        val wasPlaying = isPlaying()
        if (wasPlaying) {
            stopPlayback()
        }
        setTimeByUser(target)
        if (wasPlaying) {
            viewModelScope.launch {
                delay(100.milliseconds)
                startPlayback()
            }
        } else {
            snapshot()
        }
    }

    /**
     * Does nothing when the client has no alerts API. Each emitted list replaces the alert items
     * wholesale, and failures are only logged, leaving the last list in place.
     */
    private fun loadActiveAlerts(client: Client) {
        if (client.alerts() == null) {
            return
        }
        val alerts = client.alerts()!!
        alerts.getActiveAlerts(cameraId)
            .onEach { alertsList ->
                stateAlerts.value = stateAlerts.value?.copy(
                    items = alertsList.map { it.toAlarmEvent(client) }.toMutableStateList()
                )
            }
            .catch {
                Timber.e("error get active alerts of camera ${camera?.id}")
            }
            .launchIn(viewModelScope)
    }

    /**
     * retry(3) allows up to four attempts. Each allowed day is reduced to its begin time for the
     * date picker.
     */
    private fun loadAllowedDays(archiveStorageId: String) {
        val client = client ?: return
        flow {
            emit(client.archive().calendar(cameraId, archiveStorageId))
        }
            .retry(3)
            .onEach { days ->
                stateTimeline.value = stateTimeline.value?.copy(allowedPickerDays = days.map { it.begin })
            }
            .catch {
                Timber.e(it)
            }
            .launchIn(viewModelScope)
    }

    /**
     * Decides which part of the timeline to fetch next, skipping while a load is running. If
     * nothing loaded overlaps visible, the widened visible window is loaded with cleanup.
     * Otherwise only the missing side is fetched: both sides when visible covers all of loaded,
     * the left side up to loaded.begin, or the right side from loaded.end capped at now. When
     * visible lies inside loaded, nothing is fetched.
     */
    internal fun loadArchiveIfNeed() {
        if (intervalsLoadingFlag) {
            Timber.v("load archive ignored: still loading")
            return
        }
        if (loaded.intersects(visible)) {
            if (visible.includes(loaded)) {
                val from = visible.extendedBegin(2)
                val to = visible.extendedEnd(2)
                Timber.i("load archive both sides")
                loadIntervals(from, to, false)
            } else if (visible.begin < loaded.begin) {
                val from = visible.extendedBegin(3)
                val to = loaded.begin
                Timber.i("load archive to left")
                loadIntervals(from, to, false)
            } else if (visible.end > loaded.end && visible.includes(archiveInterval) && loaded.end < archiveInterval.end) {
                val from = loaded.end
                val to = visible.extendedEnd(3).coerceAtMost(now())
                Timber.i("load archive to right")
                loadIntervals(from, to, false)
            }
        } else {
            val from = visible.extendedBegin(2)
            val to = visible.extendedEnd(2)
            Timber.i("load archive at new place")
            // cleanup = true, because intervals far from the old place must not be merged onto the
            // end of the old list.
            loadIntervals(from, to, true)
        }
    }

    /**
     * Fills the feature flags from camera access and server capabilities. The first flags are set
     * on the calling thread; the ones that need client calls are set in a Main coroutine. Floor
     * plan availability arrives later from its own flow.
     */
    private fun loadFeatures(client: Client, camera: Camera) {
        val noAccessToArchive = camera.access.canNotSeeArchive()
                || (client.server.kind == ServerKind.AxxonNext && camera.archives.isEmpty())
        val noAccessToVideo = camera.access.canNotSeeLive()
        _state.value?.features?.put(Feature.CameraOff, !camera.enabled)
        _state.value?.features?.put(Feature.NoConnection, !camera.active && camera.enabled)
        _state.value?.features?.put(Feature.NoLive, noAccessToVideo)
        _state.value?.features?.put(Feature.NoArchive, noAccessToArchive)

        // With neither live nor archive allowed, the single NoAccess flag replaces the two
        // separate ones.
        if (noAccessToVideo && noAccessToArchive) {
            _state.value?.features?.put(Feature.NoAccess, true)
            _state.value?.features?.put(Feature.NoLive, false)
            _state.value?.features?.put(Feature.NoArchive, false)
        } else {
            _state.value?.features?.put(Feature.NoAccess, false)
        }
        // Image export follows the same rule as video export.
        val canExportVideo = client.server.kind == ServerKind.AxxonNext && camera.archives.isNotEmpty()
        viewModelScope.launch(Dispatchers.Main) {
            stateTimeline.value = stateTimeline.value?.copy(featuresLoaded = true, canExportVideo = canExportVideo, canExportImage = canExportVideo)
            _state.value?.features?.put(Feature.Telemetry, client.telemetry().hasTelemetry(camera.id) && !prefs.tvMode)
            _state.value?.features?.put(Feature.Speaker, client.audio(camera.id)?.microphone() != null && !prefs.tvMode)
            _state.value?.features?.put(Feature.Mic, client.audio(camera.id)?.speaker() != null && !prefs.tvMode)
            _state.value?.features?.put(Feature.GeoMap, camera.location.valid() && !prefs.tvMode)
            _state.value?.features?.put(Feature.Export, canExportVideo && !multicam && !prefs.tvMode)
            // Dewarp is only offered when the camera has no telemetry, so Telemetry must be set
            // first in this block.
            val noTelemetry = _state.value?.features?.get(Feature.Telemetry) == false
            _state.value?.features?.put(Feature.Dewarp, noTelemetry && !multicam && !prefs.tvMode)
        }
        // Plan is true when any floor plan lists this camera's id. Errors are logged and leave the
        // flag untouched.
        if (client.floorPlan() != null) {
            val floorPlan = client.floorPlan()!!
            floorPlan.plans()
                .map { plans -> plans.any { plan -> plan.cameraIds.contains(camera.id) } }
                .onEach { hasPlan ->
                    _state.value?.features?.put(Feature.Plan, hasPlan && !prefs.tvMode)
                }
                .catch {
                    Timber.e(it)
                }
                .launchIn(viewModelScope)
        }
    }

    /**
     * Fetches intervals for [from, to], cut to now, at loadableLevel and with a limit of 1000, for
     * the archive chosen in stateSettings; with no archive chosen nothing is requested. A newer
     * call cancels the older one. On success the result is merged into intervals, cleared first
     * when cleanup is set, and loaded is widened to cover the requested span. retry(5) allows six
     * attempts before the error path clears the loading marker.
     */
    private fun loadIntervals(from: Long, to: Long, cleanup: Boolean) {
        if (loadableLevel == ThresholdLevel.Undefined) {
            Timber.e("attempt to load intervals at Undefined level")
            return
        }
        val interval = TimeInterval(from, to).cutTo(now())
        stateTimeline.value = stateTimeline.value?.copy(loadingInterval = interval)
        val calledAt = Date().time
        Timber.d("load intervals at ${loadableLevel.name}, in $interval")
        stateSettings.value?.currentArchive?.archive?.let { archive ->
            val archiveId = StringUtils.trimHosts(archive.id)
            val storageId = archive.storageId
            intervalsLoading.cancel()
            intervalsLoadingFlag = true
            intervalsLoading = clientProvider.get(serverId)
                .map { client -> client.archive() }
                .map { archiveApi -> archiveApi.intervals(archiveId, interval, 1000, loadableLevel, storageId).intervals }
                .retry(5)
                .onEach { list ->
                    intervalsLoadingFlag = false
                    if (cleanup) {
                        intervals.clear()
                        loaded = TimeInterval.empty()
                    }
                    intervals = mergeIntervalsList(intervals, list)
                    loaded.include(interval.begin)
                    loaded.include(interval.end)
                    stateTimeline.value = stateTimeline.value?.copy(loadingInterval = TimeInterval.empty(), intervals = intervals.toList())
                    Timber.d("intervals loaded in ${Date().time - calledAt} ms")
                }
                .catch { e ->
                    Timber.d(e, "Archive Load Failed $e")
                    intervalsLoadingFlag = false
                    stateTimeline.value = stateTimeline.value?.copy(loadingInterval = TimeInterval.empty())
                }
                .launchIn(viewModelScope)
        }
    }

    /**
     * Fills snapshot marks for target on a time grid coarse enough for the current zoom. Grid
     * points that are in the future, already in snapshots or already cached are not requested;
     * cached ones are added to the set straight from the cache. Only the rest goes to the player
     * as one batch, and that sets batchSnapshotLoading.
     */
    internal fun loadSnapshots(target: TimeInterval) {
        val client = client ?: return
        val camera = camera ?: return
        if (state.value?.downloadPreviews != true) {
            return
        }
        val durationSec = visible.length / 1000
        // Step in seconds: durationSec / 50, at least 1, rounded to a power of two. Example: a 600
        // s window gives 12, log2 ≈ 3.58, rounded to 4, so 16; the factor is 16 000 ms, about 37
        // frames. A 30 s window gives 1 and a factor of 1000 ms.
        val downSampling = 2.0.pow(log2((durationSec.toDouble() / 50).coerceAtLeast(1.0)).roundToLong().toDouble())
        val factor = downSampling.toLong() * 1000

        // Both ends snap to the grid, so repeated calls for nearby windows ask for the same times
        // and hit the cache.
        val interval = TimeInterval(
            align(target.begin, factor),
            align(target.end, factor)
        )
        val all = (interval.begin..interval.end step factor)
            .filter { it < now() }
            .map { align(it, 1000) }
        val cached = all.filter { bitmapCache.contains(bitmapCache.makeKey(serverId, cameraId, it)) }
        val ready = snapshots.map { it.dateUtc }
        val request = all.subtract(ready.toSet()).subtract(cached.toSet())
        val skip = cached.filter { it !in snapshots.map { it.dateUtc } }
            .map {
                val key = bitmapCache.makeKey(client.server.id, camera.id, it)
                BitmapVideoFrame(it, bitmapCache.get(key))
            }
        snapshots += skip
        // The fallbacks keep imagedInterval unchanged when snapshots is empty.
        imagedInterval.include(
            snapshots.minOfOrNull { it.dateUtc } ?: imagedInterval.begin
        )
        imagedInterval.include(
            snapshots.maxOfOrNull { it.dateUtc } ?: imagedInterval.end
        )
        stateTimeline.value = stateTimeline.value?.copy(snapshotMarks = snapshots.map { it.dateUtc })

        if (request.isEmpty()) {
            return
        }
        Timber.i("batch load images: target=$target, request=${request.size}, skip cached=${cached.size}")
        batchSnapshotLoading = true
        player.snapshots(request)
    }

    /**
     * Works out which span still lacks preview snapshots and passes it to loadSnapshots. It
     * returns early when previews are off, when a batch is running or when imagedInterval already
     * covers visible.
     */
    internal fun loadSnapshotsIfNeed() {
        if (state.value?.downloadPreviews != true) {
            return
        }
        if (batchSnapshotLoading) {
            return
        }
        if (imagedInterval.includes(visible)) {
            return
        }

        // If visible covers all imaged frames, the target is visible.scaled(2.0, visible.center).
        // If only the end of the imaged span lies in view, frames run from 1 s after it to one
        // window length past visible. If only the begin lies in view, they run from half a window
        // before visible to 1 s before it. Any other overlap loads nothing.
        val targetInterval = if (imagedInterval.intersects(visible)) {
            if (visible.includes(imagedInterval)) {
                Timber.i("load snapshots: both sides")
                visible.scaled(2.0, visible.center)
            } else if (visible.contains(imagedInterval.end)) {
                Timber.i("load snapshots: to right")
                TimeInterval(
                    imagedInterval.end + 1000,
                    visible.end + visible.length
                )
            } else if (visible.contains(imagedInterval.begin)) {
                Timber.i("load snapshots: to left")
                TimeInterval(
                    visible.begin - visible.length / 2,
                    imagedInterval.begin - 1000
                )
            } else {
                return
            }
        } else {
            // With no overlap the old frames are of no use here, so both the set and its span are
            // reset before loading the visible window.
            Timber.i("load snapshots: at new place, imagedInterval=$imagedInterval")
            snapshots.clear()
            imagedInterval.clear()
            visible
        }
        loadSnapshots(targetInterval)
    }

    /**
     * The defaults mean: live playback, no particular time, and an empty storage id.
     */
    private fun loadVideoStreams(
        client: Client, camera: Camera,
        targetTime: Long = 0L,
        targetPlayerState: Player.State = Player.State.Live,
        targetStorageId: String = ""
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            LoadVideoStreamsCoroutine(this@CameraModel, client, camera, targetStorageId, targetPlayerState, targetTime)()
        }
    }

    /**
     * Picks the player kind. VLC is used when the saved method is a VLC one, the stream is H.26x
     * and the multicam, API 23 or lower, Intellect case does not apply. WebSocket is used for the
     * same kind of stream on isAxxonNext servers. Anything else falls back to MJPEG. A current
     * player of the chosen class is returned as it is, so callers compare identity before
     * destroying the old one.
     */
    private fun makePlayer(client: Client, camera: Camera, streamInfo: Statistic): Player {
        val desiredPlayMethod = Player.Method.playMethodByName(client.server, prefs.playMethodName)
        val mp4 = streamInfo.playerStreamType().isH26x
        // VLC is ruled out only when all three conditions hold together.
        val canVlc = !(multicam && Build.VERSION.SDK_INT <= 23 && client.server.isIntellect)
        return if (desiredPlayMethod.isVlc && mp4 && canVlc) {
            val vlc = player as? PlayerVLC
            if (vlc == null) {
                PlayerVLC(
                    client, camera, bitmapCache,
                    playbackManager,
                    if (multicam) streamInfo else null,
                    PlayerListenerVlc(),
                    desiredPlayMethod == Player.Method.RTSP
                )
            } else {
                vlc
            }
        } else if (desiredPlayMethod.isWS && mp4 && client.server.isAxxonNext) {
            val ws = player as? PlayerWS
            if (ws == null) {
                PlayerWS(
                    client, camera, bitmapCache,
                    playbackManager,
                    if (multicam) streamInfo else null,
                    PlayerListenerWS()
                )
            } else {
                ws
            }
        } else {
            val mjpeg = player as? PlayerMJPEG
            if (mjpeg == null) {
                // Only a new MJPEG player gets the fps limit, image height and speaker setting
                // from prefs; a reused one keeps its own settings.
                PlayerMJPEG(client, camera, bitmapCache, PlayerListenerMjpeg()).also { mjpeg ->
                    mjpeg.setTargetFps(prefs.fpsLimit)
                    mjpeg.setDesiredHeight(prefs.imageResolution)
                    mjpeg.setSpeakerDesired(isSpeakerEnabled() && !multicam)
                }
            } else {
                mjpeg
            }
        }.also {
            Timber.i("fei player created: ${it.javaClass.simpleName}. desired=${desiredPlayMethod.name}, MP4=$mp4, canVlc=$canVlc")
        }.also {
            lastStreamInfo = streamInfo
        }
    }

    /**
     * Returns a copy of toBeAdded when the pool is empty. Otherwise each added interval is
     * compared only with the current last one, so toBeAdded is expected to lie after the pool.
     * Example: pool [0..10 000] with [10 500..20 000] gives [0..20 000], and adding [30 000..40
     * 000] then appends it. toMutableList copies the list but not the TimeInterval objects, so
     * stretching the last one also changes it in the caller's pool.
     */
    internal fun mergeIntervalsList(pool: List<TimeInterval>, toBeAdded: List<TimeInterval>): MutableList<TimeInterval> {
        val list = pool.toMutableList()
        if (list.isEmpty()) {
            return toBeAdded.toMutableList()
        }
        list.sortBy { it.begin }
        for (interval in toBeAdded) {
            // adjacent intervals (gap under a second) are joined
            if (abs(interval.begin - list.last().end) < 1000L) {
                list.last().end = interval.end
            } else {
                list.add(interval)
            }
        }
        return list
    }

    /**
     * Epoch milliseconds; asking for the UTC zone does not change this value.
     */
    internal fun now(): Long {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis
    }

    /**
     * Switches to archive viewing. It rebuilds or reuses a player for the archive's stream type,
     * points it at the archive and storage ids, shows a still frame at time, and then loads the
     * archive depth asynchronously. The timeline flags, snapshot feature, deep link and picker
     * days are set right away, before the depth arrives.
     */
    internal fun onArchiveStreamChosen(
        client: Client,
        camera: Camera,
        streamItem: StreamItem.Archive?,
        setTimeToEnd: Boolean = false
    ) {
        if (streamItem == null) {
            return
        }
        val archiveId = StringUtils.trimHosts(streamItem.archive.id)
        val storageId = streamItem.archive.storageId
        stateSettings.value = stateSettings.value?.copy(currentArchive = streamItem)
        Timber.i("onArchiveStreamChosen: $storageId")
        // An anonymous Statistic that reports only the archive's stream type, so makePlayer
        // chooses the player kind by the archive's format.
        val fakeStream = object : Statistic() {
            override fun playerStreamType() = streamItem.streamType
        }
        player.stop()
        val newPlayer = makePlayer(client, camera, fakeStream)
        if (player != newPlayer) {
            player.destroy()
            player = newPlayer
        }
        player.archSourceId = archiveId
        player.archStorageId = storageId
        player.snapshot(time)

        // Old intervals belong to the previous source; they are refilled by loadArchiveIfNeed once
        // the depth is known.
        intervals.clear()
        Timber.d("load archiveDepth..")
        clientProvider.get(serverId)
            .map { client -> client.archive().depth(archiveId, storageId) }
            .flowOn(Dispatchers.IO)
            .retry(5)
            .onStart {
                stateTimeline.value = stateTimeline.value?.copy(
                    archiveLoading = Loading.Progress(),
                    loadingInterval = TimeInterval.infinity(),
                )
            }
            .map { depth -> depth.cutTo(now()) }
            .onEach { depth ->
                archiveInterval.set(depth)
                stateTimeline.value = stateTimeline.value?.copy(archiveLoading = Loading.Idle, archiveInterval = depth, allowedPickerRange = depth)
                Timber.d("archiveDepth of $archiveId: $depth")
                // Jumping to the end also starts periodic loading of new archive, except in
                // multicam.
                if (setTimeToEnd) {
                    setTimeByUser(depth.end)
                    if (!multicam) setArchiveUpdatingEnabled(true)
                }
                loadArchiveIfNeed()
            }
            .catch { e ->
                stateTimeline.value = stateTimeline.value?.copy(
                    archiveLoading = Loading.Error(e = e),
                    intervals = emptyList(),
                    loadingInterval = TimeInterval.empty(),
                    archiveInterval = TimeInterval.empty()
                )
                Timber.e(e, "archiveDepth interval loading error: $archiveId")
            }
            .launchIn(viewModelScope)
        stateTimeline.value = stateTimeline.value?.copy(
            isArchive = true,
            canArchiveFast = true,
            canArchiveRewind = client.server.isAxxonNext,
            showLive = client.server.kind != ServerKind.Intellect || player !is PlayerVLC,
            showListeningIcon = client.server.kind != ServerKind.Intellect,
        )
        _state.value?.features?.put(Feature.Snapshots, client.server.isAxxonNext && !multicam)
        buildDeepLink(client, archiveId, storageId)
        loadAllowedDays(storageId)
    }

    /**
     * Hidden when the stream has no sound; otherwise enabled or disabled by isSpeakerEnabled,
     * which also checks speed 1.
     */
    private fun onHasSoundInternal(hasSound: Boolean) {
        viewModelScope.launch(Dispatchers.Main) {
            stateTimeline.value = stateTimeline.value?.copy(
                speaker = if (!hasSound) CameraFeatureState.HIDDEN else if (isSpeakerEnabled()) CameraFeatureState.ENABLED else CameraFeatureState.DISABLED
            )
        }
    }

    /**
     * Does not stop the current player; changeStream stops it before calling. Periodic archive
     * loading is turned off because live needs no interval updates.
     */
    internal fun onLiveStreamChosen(client: Client, camera: Camera, streamItem: StreamItem.Live?) {
        if (streamItem == null) {
            return
        }
        stateSettings.value = stateSettings.value?.copy(currentLive = streamItem)
        val sourceId = streamItem.id
        Timber.i("onLiveStreamChosen: $sourceId")
        val newPlayer = makePlayer(client, camera, streamItem.statistic)
        if (player != newPlayer) {
            player.destroy()
            player = newPlayer
        }
        player.liveSourceId = sourceId
        setArchiveUpdatingEnabled(false)
    }

    private fun readableTime(time: Long): String {
        return AxxonNextDateTime(time).toLocalTimeWithSecString()
    }

    /**
     * Any running ticker is cancelled first, so passing true restarts it and passing false only
     * stops it. Each tick, while no load is running, the timeline is in archive mode and the
     * visible window contains now, it loads from the end of known data up to now.
     */
    internal fun setArchiveUpdatingEnabled(enabled: Boolean) {
        periodicArchLoading.cancel()
        if (enabled.not()) {
            return
        }
        val period = doloadingPeriod.toDuration(DurationUnit.SECONDS)
        periodicArchLoading = tickerFlow(doloadingPeriod.toDuration(DurationUnit.SECONDS), period)
            .filter { !intervalsLoadingFlag }
            .filter { stateTimeline.value?.isArchive == true }
            .filter { visible.contains(now()) }
            .onEach {
                Timber.d("periodicArchLoading ${readableTime(now())}")
                // Start point: the last 10 s if nothing is loaded yet, otherwise the end of the
                // last interval, otherwise loaded.end.
                val intervalLoadingStart = if (loaded.isEmpty()) {
                    now() - doloadingPeriod * 1000
                } else if (intervals.isNotEmpty()) {
                    intervals.last().end
                } else {
                    loaded.end
                }
                loadIntervals(intervalLoadingStart, now(), false)
            }
            .catch {
                Timber.e(it)
            }
            .launchIn(viewModelScope)
    }

    /**
     * Only archive playback moves time, and time never goes past now(). The marker follows only
     * while isTimeFinal is set, and outside multicam each update may trigger archive loading.
     */
    private fun setTimeByPlayer(t: Long) {
        if (stateTimeline.value?.isArchive == true) {
            time = if (speed.isForward) t.coerceAtLeast(time)
            else t.coerceAtMost(time)
            time = t.coerceAtMost(now())
            if (isTimeFinal) {
                showTimeOnLine(time)
            }
            if (!multicam) loadArchiveIfNeed()
        }
        // Clears the player time text whenever the timeline says playback is off, in live mode as
        // well.
        if (stateTimeline.value?.isPlaying == false) {
            _state.value = state.value?.copy(playerTimeText = "")
        }
    }

    /**
     * A positive duration gives the exact event span. Zero or less gives a 3000 ms window placed
     * at the timestamp by createAt.
     */
    private fun showEventInterval(timestamp: Long, durationSec: Long) {
        val interval = if (durationSec > 0) {
            TimeInterval.create(timestamp, timestamp + durationSec * 1000)
        } else {
            TimeInterval.createAt(timestamp, (stepSizeMs.toFloat() * 0.6f / 2).toLong())
        }
        stateTimeline.value = stateTimeline.value?.copy(
            eventInterval = interval,
        )
    }

    /**
     * In dewarp mode the raw frame goes to dewarpImage and a null frame is ignored. Otherwise the
     * frame is rotated by the state's angle and shown as a snapshot, and a null result is not
     * shown. _state must already hold a value.
     */
    internal fun showImage(bitmap: Bitmap?) {
        if (stateEdit.value?.isDewarp == true) {
            if (bitmap != null) {
                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = state.value?.copy(dewarpImage = bitmap)
                }
            }
        } else {
            val s = BitmapUtils.rotate(bitmap, _state.value!!.rotationAngle.value)
            if (s != null) {
                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = state.value?.copy(video = VideoState.Snapshot(s))
                }
            }
        }
    }

    internal fun showTimeOnLine(time: Long) {
        stateTimeline.value = stateTimeline.value?.copy(time = time)
    }

    /**
     * In archive mode the frame comes from time; in live mode the player shows its current frame.
     */
    internal fun snapshot() {
        if (stateTimeline.value?.isArchive == true) {
            player.snapshot(time)
        } else {
            player.snapshot()
        }
    }

    private fun stopListeningCamerasStateChanges() {
        listeningCamerasStateChanges.cancel()
    }

    /**
     * Replaces any earlier subscription. A client without an events channel gets an empty flow,
     * and events count only after initialization. New alerts are appended. An alert state update
     * replaces the matching item at the same index, and the item goes back only when it belongs to
     * this camera or no camera id is set. Record state events set NoRecord when the state is gray.
     */
    private fun subscribeEventsStream(client: Client) {
        stopListeningCamerasStateChanges()
        // The try only covers building the subscription; errors thrown while collecting go to
        // viewModelScope.
        try {
            val events: Flow<Event> = client.events().eventsChannel()?.listen(true) ?: flow { }
            listeningCamerasStateChanges = events
                .filter { isInitialized }
                .onEach { event ->
                    if (event is Alert) {
                        val list = stateAlerts.value?.items?.toMutableList() ?: ArrayList()
                        list.add(event.toAlarmEvent(client))
                        stateAlerts.value = stateAlerts.value?.copy(items = list.toMutableStateList())
                    } else if (event is AlertStateWS) {
                        val index = stateAlerts.value?.items?.indexOfFirst { it.alertId == event.id() } ?: -1
                        if (index > -1) {
                            val alertState = event.toAlertState()
                            // The item is mutated after removal and a deep copy is put back, so
                            // list observers see a new object at that index.
                            val alarmEvent = stateAlerts.value?.items?.removeAt(index)
                            if (alarmEvent != null) {
                                alarmEvent.alertState = alertState
                            }
                            if (cameraId.isEmpty() || alarmEvent?.sourceId == cameraId) {
                                stateAlerts.value?.items?.add(index, alarmEvent.deepCopy()!!)
                            }
                        } else {
                            Timber.v("unhandled alert state: $event")
                        }
                    } else if (event is CameraRecordState) {
                        _state.value?.features?.put(Feature.NoRecord, event.state() == CameraRecordState.State.gray)
                    }
                }
                .launchIn(viewModelScope)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Resets to the startup defaults: the next start plays live, and the timeline state is fresh.
     */
    fun cancel() {
        Timber.i("cancel")
        isInitialized = false
        stopPlayback()
        targetState = Player.State.Live
        stateTimeline.value = TimelineState()
    }

    /**
     * Needs client and camera. Stops the player, routes to the live or archive setup, then
     * restores the previous play or still-frame state.
     */
    fun changeStream(streamItem: StreamItem) {
        val client = client ?: return
        val camera = camera ?: return
        viewModelScope.launch {
            val wasPlaying = isPlaying()
            player.stop()
            if (streamItem is StreamItem.Live) {
                onLiveStreamChosen(client, camera, streamItem)
            } else if (streamItem is StreamItem.Archive) {
                onArchiveStreamChosen(client, camera, streamItem)
            }
            if (wasPlaying) {
                startPlayback()
            } else {
                snapshot()
            }
        }
    }

    /**
     * null leaves edit mode and restarts playback if it was playing when the mode was entered. A
     * feature enters a mode and first records the player's state. Export is set up or torn down
     * whenever it is the current or the requested mode, and startExportBundle is cleared each
     * time.
     */
    fun editMode(feature: Feature?) {
        if (feature == null) {
            if (targetState.isPlaying && !player.state.isPlaying) {
                startPlayback()
            }
        } else {
            targetState = player.state
        }
        if (Feature.Export == stateEdit.value?.mode || feature == Feature.Export) {
            exportVideoInternal(feature != null)
        }
        stateEdit.value = stateEdit.value?.copy(mode = feature)
        _state.value = state.value?.copy(startExportBundle = null)
    }

    /** The toolbar's toggles of an edit mode. */
    fun changeFeatureState(feature: Feature, enabled: Boolean) = editMode(if (enabled) feature else null)

    /**
     * Toggles dewarp: enters it unless it is already on.
     */
    fun editDewarp() = changeFeatureState(Feature.Dewarp, stateEdit.value?.isDewarp != true)

    fun editEvents() = editMode(Feature.Events)

    fun cancelEvents() = editMode(null)

    fun onStreamSelected(streamItem: StreamItem) = changeStream(streamItem)

    /**
     * Passes true when the timeline is not in archive mode.
     */
    fun toolbarToLiveOrArchive() = timelineInteraction.switchPlaybackModeTo(stateTimeline.value?.isArchive != true)

    /**
     * Moves by direction with wrap-around, for example index 2 of 3 with +1 goes to 0, and index 0
     * with -1 goes to 2. Any other overshoot also snaps to the opposite end. Nothing happens when
     * the current camera is not in the list. The next screen gets the timeline time and a target
     * state mapped from archive mode and playing.
     */
    fun goNeighborCamera(direction: Int) {
        val index = neighbors.indexOf(cameraId)
        if (index >= 0 && index <= neighbors.lastIndex) {
            var next = index + direction
            if (next < 0) {
                next = neighbors.lastIndex
            } else if (next > neighbors.lastIndex) {
                next = 0
            }
            val isArchive = stateTimeline.value?.isArchive == true
            val playing = isPlaying()
            val targetPlayerState = when {
                isArchive && playing -> Player.State.Archive
                isArchive && !playing -> Player.State.Stopped
                !isArchive && playing -> Player.State.Live
                !isArchive && !playing -> Player.State.Pause
                else -> Player.State.Stopped
            }
            val target = NavTarget.Camera(
                cameraId = neighbors[next],
                targetTime = stateTimeline.value?.time ?: 0L,
                targetState = targetPlayerState,
                serverId = serverId
            )
            App.backstack?.replace(target)
        }
    }

    /**
     * Saves the choice. Turning previews off drops all snapshots, their span and their marks;
     * turning them on starts loading.
     */
    fun onDownloadPreviewsChanged(isEnabled: Boolean) {
        prefs.batchDownloadSnapshots = isEnabled
        _state.value = state.value?.copy(downloadPreviews = isEnabled)
        if (isEnabled) {
            loadSnapshotsIfNeed()
        } else {
            stateTimeline.value = stateTimeline.value?.copy(snapshotMarks = emptyList())
            snapshots.clear()
            imagedInterval.clear()
        }
    }

    /**
     * Needs both values. When client or camera is null the archive switch aborts the whole call,
     * after the event interval has already been shown.
     */
    fun onEventClick(timestamp: Long?, durationSec: Long?) {
        if (timestamp != null && durationSec != null) {
            showEventInterval(timestamp, durationSec)
            val wasPlaying = isPlaying()
            // Not switchPlaybackModeTo: it sends the time to the archive's end once the depth is known.
            if (stateTimeline.value?.isArchive != true && camera?.access?.canSeeArchive() == true) {
                onArchiveStreamChosen(client ?: return, camera ?: return, stateSettings.value?.currentArchive)
            }
            if (wasPlaying) {
                stopPlayback()
            }
            setTimeByUser(timestamp)
            if (wasPlaying) {
                startPlayback()
            } else {
                snapshot()
            }
        }
    }

    /**
     * Releases the player and pending jobs and resets the timeline, so the model needs start again
     * before it can play.
     */
    fun onLifecycleDestroy() {
        Timber.d("Lifecycle DESTROY $cameraId")
        player.stop()
        player.destroy()
        jobVideoRestartDelay.cancel()
        intervalsLoading.cancel()
        targetState = Player.State.Live
        stateTimeline.value = TimelineState()
        isInitialized = false
    }

    /**
     * Acts only after start has set a camera id and the client is resolved. It refreshes alerts,
     * re-subscribes to events, and resumes playback or shows a still frame as targetState says.
     */
    fun onLifecycleStart() {
        Timber.d("Lifecycle START")
        if (cameraId.isNotEmpty()) {
            val client = client ?: return
            loadActiveAlerts(client)
            subscribeEventsStream(client)
            if (targetState.isPlaying) {
                startPlayback()
            } else {
                snapshot()
            }
        }
    }

    /**
     * Records the player's state before stopping it, so onLifecycleStart can resume it. Pending
     * restarts, periodic loading and event listening all stop.
     */
    fun onLifecycleStop() {
        Timber.d("Lifecycle STOP $cameraId")
        targetState = player.state
        player.stop()
        jobVideoRestartDelay.cancel()
        setArchiveUpdatingEnabled(false)
        stopListeningCamerasStateChanges()
    }

    /**
     * The new height takes effect through a stop, then a restart or a snapshot.
     */
    fun onResolutionChosen(size: Int) {
        Timber.i("onResolutionChosen: $size ")
        doWithPlaybackRestart(player) {
            it.setDesiredHeight(size)
        }
        stateSettings.value = stateSettings.value?.copy(currentMjpegResolution = size)
    }

    /**
     * The angle is saved per server and camera on IO; before loading, the key is -1 and an empty
     * id. A paused view gets a new still frame so the rotation shows at once.
     */
    fun onRotationAngleChanged(angle: RotationAngle) {
        _state.value = state.value?.copy(rotationAngle = angle)
        viewModelScope.launch(Dispatchers.IO) {
            val entity = features.get(client?.server?.id ?: -1L, camera?.id ?: "")
            entity.rotationAngle = angle.value
            features.put(entity)
        }
        if (!isPlaying()) {
            snapshot()
        }
    }

    /**
     * Saves the method, and keyframes only when given, before applying both.
     */
    fun setPlayMethodAndSave(method: Player.Method, keyframes: Boolean?) {
        prefs.playMethodName = method.name
        if (keyframes != null) {
            prefs.keyframes = keyframes
        }
        setPlayMethodOneTime(method, keyframes)
    }

    /**
     * Rebuilds the player for the chosen method and keeps its live and archive source ids. The new
     * player takes keyframes from prefs, not from the argument. Playing resumes if it was on;
     * otherwise the view stops and shows a still frame.
     */
    fun setPlayMethodOneTime(method: Player.Method, keyframes: Boolean?) {
        if (!isInitialized) {
            return
        }
        Timber.d("setPlayMethod: playMethod=${method.name}, keyframes=$keyframes")
        _state.value = state.value?.copy(
            info = PlayerBase.Info(),
            keyframes = keyframes,
            playMethod = method
        )
        if (client != null && camera != null) {
            val wasPlaying = isPlaying()
            val oldPlayer = player
            player.stop()
            player.destroy()
            // makePlayer reuses the current player of the same kind, so the destroyed one is
            // taken away first.
            player = EmptyPlayer
            val newPlayer = makePlayer(client!!, camera!!, lastStreamInfo)
            newPlayer.liveSourceId = oldPlayer.liveSourceId
            newPlayer.archSourceId = oldPlayer.archSourceId
            newPlayer.archStorageId = oldPlayer.archStorageId
            newPlayer.setKeyframes(prefs.keyframes)
            player = newPlayer
            if (wasPlaying) {
                startPlayback()
            } else {
                stopPlayback()
                snapshot()
            }
        }
    }

    /**
     * Only Live and Pause are acted on, and only after initialization and when different from the
     * player's state.
     */
    fun setTargetState(targetState: Player.State) {
        if (isInitialized && targetState != player.state) {
            Timber.d("setTargetState=$targetState")
            when (targetState) {
                Player.State.Live -> if (!isPlaying()) {
                    startPlayback()
                }

                Player.State.Pause -> stopPlayback()
                else -> {}
            }
        }
    }

    /**
     * The true flag marks the change as made by the user.
     */
    fun setTimeByUser(targetTime: Long) {
        timelineInteraction.onSetTime(targetTime, true)
    }

    /**
     * Entry point. It stores the ids and flags, sets a visible window five times the Minute
     * level's length on each side of the target time, and starts the sampled manual-snapshot
     * collector. On IO it then resolves client and camera, the features, auth header, watermark,
     * streams, alerts and events. A missing client or camera throws on the !! and ends in the
     * error state.
     */
    @UnstableApi
    fun start(
        serverId: Long = -1L,
        cameraId: String,
        storageId: String = "",
        neighbors: List<String> = emptyList(),
        targetTime: Long = now(),
        targetState: Player.State = Player.State.Live,
        keyframes: Boolean? = false,
        multicam: Boolean = false
    ) {
        this.serverId = if (serverId != -1L) serverId else prefs.serverId
        this.cameraId = cameraId
        this.multicam = multicam
        this.neighbors = neighbors
        this.targetState = targetState
        Timber.i("CameraModel CREATE ${this.hashCode()}")
        Timber.v("\tserverId=${this.serverId}")
        Timber.v("\tcameraId=$cameraId")
        Timber.v("\tstate=${targetState.name}")
        Timber.v("\ttime=$targetTime")
        Timber.v("\tstorageId=$storageId")
        Timber.v("\tkeyframes=$keyframes")
        Timber.v("\tmulticam=$multicam")
        Timber.v("\tneighbors=${this.neighbors.size}")

        speed.setDefault()

        val level = ThresholdLevel.Minute
        val loadableDuration = level.seconds * 1000L * 5

        // A target time of 0 or less means now.
        val t = targetTime.takeIf { it > 0 } ?: now()
        this.visible.set(t - loadableDuration, t + loadableDuration)
        this.loadableLevel = level
        _state.value = state.value?.copy(
            name = cameraId,
            downloadPreviews = prefs.batchDownloadSnapshots,
            loading = Loading.Progress(),
            showGotoNeighbors = this.neighbors.size > 1,
            buffer = BufferDataSource.Bounds(),
        )
        stateTimeline.value = stateTimeline.value?.copy(
            time = t,
            loadingSnapshots = Loading.Idle,
            archiveLoading = Loading.Idle,
            visibleInterval = visible,
            speaker = CameraFeatureState.HIDDEN,
        )

        manualTimeUpdatingFlow
            .asSharedFlow()
            .sample(500)
            .distinctUntilChanged()
            .onEach { snapshotTime ->
                player.snapshot(snapshotTime)
            }
            .launchIn(viewModelScope)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                client = clientProvider.get(this@CameraModel.serverId).first()
                // A null client or camera throws here, and the catch below turns that into an
                // error shown on both screens.
                val client = this@CameraModel.client!!
                this@CameraModel.camera = client.configuration().cameraById(cameraId)
                val camera = this@CameraModel.camera!!
                val cameraInfo = client.configuration().cameraInfo(cameraId)
                val entity = features.get(client.server.id, camera.id)
                val angle = RotationAngle.valueOf(entity.rotationAngle)
                val methods = Player.Method.playMethods(client.server, false)
                val desired = Player.Method.playMethodByName(client.server, prefs.playMethodName)
                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = state.value?.copy(
                        name = camera.name,
                        cameraInfo = cameraInfo,
                        rotationAngle = angle,
                        playMethod = desired
                    )
                    stateSettings.value = stateSettings.value?.copy(playMethods = methods)
                    applyCameraState(camera, client, angle, desired, methods)
                }
                loadFeatures(client, camera)

                hasTelemetry = client.telemetry().hasTelemetry(camera.id)
                // Cloud servers get no header. Direct servers use a token when the preference
                // allows it and the server supports it, and basic auth otherwise.
                authHeader = if (client.server.isCloud.not()) {
                    if (prefs.useTokenAuthForDirectConnection && client.server.canUseTokenAuth()) {
                        client.authentication().header
                    } else {
                        client.server.basicAuthHeader.trim()
                    }
                } else {
                    ""
                }

                val forceUsernameWatermarking = client.configuration().permission().restrictions.force_username_watermarking
                // The watermark is the cloud account name or the server user name, and is empty
                // unless the permissions force it.
                val watermarkUsername = if (forceUsernameWatermarking) {
                    if (client.server.isCloud) cloudClient.username else client.server.username
                } else {
                    ""
                }
                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = state.value?.copy(watermarkText = watermarkUsername)
                }
                // Streams are only loaded on a first start; once initialized, a repeat start keeps
                // the current player.
                if (!isInitialized) {
                    loadVideoStreams(client, camera, targetTime, targetState, storageId)
                }
                loadActiveAlerts(client)
                subscribeEventsStream(client)
            } catch (e: Exception) {
                Timber.e(e)
                viewModelScope.launch(Dispatchers.Main) {
                    _state.value = state.value?.copy(loading = Loading.Error(e = e))
                    stateTimeline.value = stateTimeline.value?.copy(playerProgress = Loading.Error(e = e))
                }
            }
        }
    }

    /**
     * Does nothing while playing. Archive playback starts at time with the current speed;
     * otherwise live starts.
     */
    fun startPlayback() {
        if (isPlaying()) {
            return
        }
        val camera = camera
        Timber.i("startPlayback camera=${camera?.name}, multicam=$multicam")
        analytics.timelineAction("startPlayback")
        stateTimeline.value = stateTimeline.value?.copy(tooltipTime = 0)
        if (stateTimeline.value?.isArchive == true) {
            player.playArchive(time, speed.speed)
        } else {
            player.playLive()
        }
    }

    /**
     * Clears the video view and any pending automatic restart. A still frame is shown only when
     * playback was actually running.
     */
    fun stopPlayback() {
        val camera = camera
        Timber.i("stopPlayback camera=${camera?.name}, multicam=$multicam")
        analytics.timelineAction("stopPlayback")
        stateTimeline.value = stateTimeline.value?.copy(tooltipTime = 0)
        _state.value = state.value?.copy(video = null)
        jobVideoRestartDelay.cancel()
        stateTimeline.value = stateTimeline.value?.copy(restartVideoDelay = 0)
        val playing = isPlaying()
        player.stop()
        if (playing) {
            snapshot()
        }
    }

    /**
     * Shared player callbacks. They may arrive off Main, so state changes are posted to Main.
     * showFps is read once when the listener is built.
     */
    abstract inner class BasePlayerListener : PlayerBase.Listener {
        val showFps = prefs.showFps

        override fun onHasSubtitles(hasSubtitles: Boolean) {
            viewModelScope.launch(Dispatchers.Main) {
                stateTimeline.value = stateTimeline.value?.copy(
                    subtitles = if (hasSubtitles) CameraFeatureState.DISABLED else CameraFeatureState.HIDDEN
                )
            }
        }

        override fun onImage(bitmap: Bitmap?, blurred: Boolean) {
            showImage(bitmap)
        }

        /**
         * The flag clears on the last frame, which lets loadSnapshotsIfNeed start the next batch.
         */
        override fun onImageOfBatch(bvf: BitmapVideoFrame, isLast: Boolean) {
            batchSnapshotLoading = !isLast
            handleBitmapVideoFrame(snapshots, bvf)
            if (isLast) {
                Timber.i("load snapshots: finished")
            }
        }

        override fun onInfo(info: PlayerBase.Info) {
            viewModelScope.launch(Dispatchers.Main) {
                if (showFps) {
                    _state.value = state.value?.copy(info = info)
                }
            }
        }

        override fun onNewSubtitles(subtitles: String) {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(subtitles = subtitles)
            }
        }

        override fun onStartPlayback() {
            viewModelScope.launch(Dispatchers.Main) {
                stateTimeline.value = stateTimeline.value?.copy(isPlaying = true)
            }
        }

        override fun onStopPlayback() {
            // The model calls its player on Main only: a stop from another thread is the stream's own end
            val broken = Looper.myLooper() != Looper.getMainLooper()
            viewModelScope.launch(Dispatchers.Main) {
                stateTimeline.value = stateTimeline.value?.copy(isPlaying = false)
                // Each broken stop spends one of restartsCount tries. It shows a 5000 ms delay,
                // then clears it and restarts; a newer stop or stopPlayback cancels the pending
                // restart.
                if (broken && restartsCounter > 0) {
                    restartsCounter--
                    jobVideoRestartDelay.cancel()
                    stateTimeline.value = stateTimeline.value?.copy(restartVideoDelay = 5_000)
                    jobVideoRestartDelay = viewModelScope.launch {
                        delay(5_000)
                        stateTimeline.value = stateTimeline.value?.copy(restartVideoDelay = 0)
                        startPlayback()
                    }
                }
            }
        }

        override fun onTimeUpdated(time: Long) {
            viewModelScope.launch(Dispatchers.Main) {
                setTimeByPlayer(time)
            }
        }

        override fun onWaiting(value: Boolean) {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(loading = if (value) Loading.Progress() else Loading.Idle)
            }
        }

        override fun urlToShare(url: String) {
            viewModelScope.launch(Dispatchers.Main) {
                Timber.i("onRtspUrl $url")
                _state.value = state.value?.copy(urlToShare = url)
            }
        }
    }

    /**
     * Sound samples from the MJPEG stream are played on this listener's own AudioPlayer.
     */
    inner class PlayerListenerMjpeg : BasePlayerListener(), PlayerMJPEG.Listener {
        private val audioPlayer = AudioPlayer()

        override fun onHasSound(hasSound: Boolean) {
            onHasSoundInternal(hasSound)
        }

        override fun playAudioSample(audioBytes: ByteArray) {
            audioPlayer.playSamples(audioBytes, 0, audioBytes.size)
        }
    }

    inner class PlayerListenerVlc : BasePlayerListener(), PlayerVLC.Listener {
        override fun playUrl(videoUrl: String) {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(video = VideoState.PlayUrl(videoUrl, authHeader))
            }
        }

        override fun stop() {
            _state.value = state.value?.copy(video = null)
        }
    }

    @OptIn(UnstableApi::class)
    inner class PlayerListenerWS : BasePlayerListener(), PlayerWS.Listener {
        private var updatesJob: Job = Job()

        /**
         * Shows the data source. Buffer bounds are forwarded only when fps info is on, and the
         * previous bounds job is cancelled first so only one feeds the state.
         */
        override fun play(dataSource: BufferDataSource) {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(video = VideoState.PlayData(dataSource))
            }
            updatesJob.cancel()
            if (showFps) {
                updatesJob = dataSource.updates()
                    .flowOn(Dispatchers.Main)
                    .onEach { bounds ->
                        _state.value = state.value?.copy(buffer = bounds)
                    }
                    .launchIn(viewModelScope)
            }
        }

        override fun stop() {
            viewModelScope.launch(Dispatchers.Main) {
                _state.value = state.value?.copy(video = null)
            }
            updatesJob.cancel()
        }
    }
}
