/*
 * Shows one camera of a grid as a tile that plays live video when allowed and falls back to still
 * frames. The composable keeps a TilePlayer for the server, camera and play method, starts it on
 * entry and destroys it on exit. It forwards the requested player state and keyframe flag on every
 * change. TilePlayer loads the camera, builds a player for the method and pushes video, frames,
 * progress, info and alerts into Compose state that the tile content reads. Live playback is
 * counted by playbackManager: a tile that cannot acquire its key shows a snapshot, and a live
 * stream that stops retries after RESTART_DELAY_MS.
 */
package com.pelrafen.an4.ui.camera.views

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.alerts.AlertsState
import com.pelrafen.an4.ui.alerts.toAlarmEvent
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.ui.camera.Feature
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.camera.VideoState
import com.pelrafen.an4.utils.mjpeg.BitmapVideoFrame
import com.pelrafen.an4.utils.players.EmptyPlayer
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.players.PlayerMJPEG
import com.pelrafen.an4.utils.players.PlayerVLC
import com.pelrafen.an4.utils.players.PlayerWS
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * A camera of the multicam grid: live video while state is Live and the live limit allows, else a
 * still frame; its name, state, features and active alarms. A tap calls onClick.
 */
@Composable
fun CameraTileView(
    modifier: Modifier = Modifier,
    serverId: Long,
    cameraId: String,
    state: Player.State,
    playMethod: Player.Method,
    keyframes: Boolean?,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val videoView = remember { ExoVideoView(context) }
    // A change of server, camera or method makes a new TilePlayer. DisposableEffect keyed on it
    // then destroys the old one and starts the new one.
    val tile = remember(serverId, cameraId, playMethod) { TilePlayer(serverId, cameraId, playMethod, videoView, scope) }
    DisposableEffect(tile) {
        tile.start()
        onDispose { tile.destroy() }
    }
    // This can run before start has built the player. play then only records target and keyframes,
    // and start replays them once the player exists.
    LaunchedEffect(tile, state, keyframes) { tile.play(state, keyframes) }
    // The gesture block is keyed only on the access flags, so it reads the latest onClick through
    // this state without restarting detection.
    val click by rememberUpdatedState(onClick)
    val cameraState = tile.state.value
    // Detection restarts when the live or archive access changes, so the detector gets a
    // cameraState with the current access flags.
    BoxWithConstraints(modifier.pointerInput(cameraState.accessLive, cameraState.accessArchive) {
        with(TileClickDetector(cameraState) { click() }) { detect() }
    }) {
        CameraTileViewBoxContent(false, cameraState, tile.timeline.value, videoView, tile.alerts.value)(this)
    }
}

/** One tile's camera and player; App.component.playbackManager counts the live tiles. */
private class TilePlayer(
    private val serverId: Long,
    private val cameraId: String,
    private val method: Player.Method,
    private val videoView: ExoVideoView,
    private val scope: CoroutineScope,
) : PlayerMJPEG.Listener, PlayerVLC.Listener, PlayerWS.Listener {
    val state = mutableStateOf(CameraViewState(cameraId = cameraId))
    val timeline = mutableStateOf(TimelineState())
    val alerts = mutableStateOf(AlertsState())
    private val component = App.component
    private val prefs = component.prefs()
    /**
     * The same key identifies this tile to the bitmap cache and to playbackManager's live count.
     */
    private val key = component.bitmapCache.makeKey(serverId, cameraId)
    /**
     * Stays EmptyPlayer until start finishes, so earlier play or destroy calls reach EmptyPlayer.
     */
    private var player: Player = EmptyPlayer
    private var authHeader = ""
    private var target = Player.State.Pause
    private var keyframes: Boolean? = null
    /**
     * An idle Job, so cancel can be called before any restart is scheduled.
     */
    private var restart: Job = Job()

    fun start() = scope.launch {
        try {
            // Suspends until the provider emits this server's first client.
            val client = component.clientProvider[serverId].first()
            val camera = client.configuration().cameraById(cameraId)
            authHeader = client.authentication().header
            state.value = state.value.copy(
                name = camera.name,
                active = camera.active,
                enabled = camera.enabled,
                accessLive = camera.access.canSeeLive(),
                accessArchive = camera.access.canSeeArchive(),
            ).apply {
                features[Feature.NoLive] = !accessLive
                features[Feature.NoArchive] = !accessArchive
                // A telemetry lookup that throws counts as no telemetry.
                features[Feature.Telemetry] = runCatching { client.telemetry().hasTelemetry(cameraId) }.getOrDefault(false)
            }
            player = makePlayer(client, camera)
            play(target, keyframes)
            // Collecting suspends for as long as the scope lives, and each emitted list replaces
            // the alerts. Any earlier exception, such as the camera lookup failing, is only
            // logged, and the tile keeps its defaults.
            client.alerts()?.getActiveAlerts(cameraId)?.collect { list ->
                alerts.value = AlertsState(list.map { it.toAlarmEvent(client) }.toMutableStateList())
            }
        } catch (e: Exception) {
            Timber.w(e, "tile $cameraId")
        }
    }

    private fun makePlayer(client: Client, camera: Camera): Player = when {
        // VLC methods use PlayerVLC, with RTSP passed as a flag. WS is used only when
        // client.server.isAxxonNext is true, and everything else uses MJPEG with the fps limit.
        // The preferred image height applies to every player.
        method.isVlc -> PlayerVLC(client, camera, component.bitmapCache, component.playbackManager, null, this, method == Player.Method.RTSP)
        method.isWS && client.server.isAxxonNext -> PlayerWS(client, camera, component.bitmapCache, component.playbackManager, null, this)
        else -> PlayerMJPEG(client, camera, component.bitmapCache, this).apply { setTargetFps(prefs.fpsLimit) }
    }.apply { setDesiredHeight(prefs.imageResolution) }

    /** Live where the live limit lets this tile play, else the camera's frame. */
    fun play(state: Player.State, keyframes: Boolean?) {
        target = state
        this.keyframes = keyframes
        keyframes?.let(player::setKeyframes)
        // A pending restart is cancelled so it cannot override the newly requested state.
        restart.cancel()
        // Live needs both the request and a granted key. If acquire refuses, the tile falls
        // through to a snapshot even though Live was asked.
        if (state == Player.State.Live && component.playbackManager.acquire(key)) {
            // A player already live is left running rather than restarted.
            if (player.state != Player.State.Live) player.playLive()
        } else {
            // The key is released on every non-live path, even when it was never acquired.
            component.playbackManager.release(key)
            player.stop()
            player.snapshot()
        }
    }

    fun destroy() {
        restart.cancel()
        component.playbackManager.release(key)
        player.destroy()
    }

    /** A live stream that ended by itself (an error, the server gone) starts again after a pause. */
    private fun restartVideo() {
        restart.cancel()
        restart = scope.launch {
            delay(RESTART_DELAY_MS)
            // Checked again after the pause, so a tile switched to Pause in the meantime, or
            // already live again, is left as it is.
            if (target == Player.State.Live && player.state != Player.State.Live) player.playLive()
        }
    }

    override fun onImage(bitmap: Bitmap?, blurred: Boolean) {
        // A null bitmap is ignored, so the previous frame stays shown.
        if (bitmap != null) state.value = state.value.copy(video = VideoState.Snapshot(bitmap))
    }

    override fun onWaiting(value: Boolean) {
        timeline.value = timeline.value.copy(playerProgress = if (value) Loading.Progress() else Loading.Idle)
    }

    override fun onInfo(info: PlayerBase.Info) {
        // Info is stored only while showFps is on.
        if (prefs.showFps) state.value = state.value.copy(info = info)
    }

    override fun onStopPlayback() {
        if (target == Player.State.Live) restartVideo()
    }

    override fun playUrl(videoUrl: String) {
        state.value = state.value.copy(video = VideoState.PlayUrl(videoUrl, authHeader))
        // The state change is made at once, while the view call is posted to run on the view's UI
        // thread.
        videoView.post { videoView.play(videoUrl, authHeader) }
    }

    override fun play(dataSource: BufferDataSource) {
        state.value = state.value.copy(video = VideoState.PlayData(dataSource))
        videoView.post { videoView.play(dataSource) }
    }

    override fun stop() {
        videoView.post { videoView.stop() }
    }

    /**
     * These callbacks carry nothing a tile shows, so they are ignored.
     */
    override fun onStartPlayback() {}
    override fun onHasSubtitles(hasSubtitles: Boolean) {}
    override fun onNewSubtitles(subtitles: String) {}
    override fun onImageOfBatch(bvf: BitmapVideoFrame, isLast: Boolean) {}
    override fun onTimeUpdated(time: Long) {}
    override fun urlToShare(url: String) {}
    override fun onHasSound(hasSound: Boolean) {}
    override fun playAudioSample(audioBytes: ByteArray) {}

    companion object {
        /**
         * The pause before a stopped live stream is started again.
         */
        const val RESTART_DELAY_MS = 3_000L
    }
}
