/*
 * Holds what every player shares: the source ids taken from the camera, the settings the setters
 * store, and one IO scope for coroutines. Snapshots fetch a JPEG with client.media(), decode it
 * and pass the bitmap to the listener. Single frames go through load and the cache, and batches go
 * through snapshots. Subclasses add play and stop. destroy comes last, because it cancels the
 * scope.
 */
package com.pelrafen.an4.utils.players

import android.graphics.Bitmap
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.BitmapVideoFrame
import com.pelrafen.an4.utils.mjpeg.decode
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Camera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** What the players share: the camera's source ids, the settings, snapshots through client.media(). */
abstract class PlayerBase(
    protected val client: Client,
    protected val camera: Camera,
    protected val cache: BitmapCache,
    private val listener: Listener,
) : Player {

    /** What the FPS/info line shows. */
    data class Info(val title: String = "", val resolution: String = "", val timestamp: String = "") {
        /** Width / height of resolution "WxH"; null while unknown. */
        val aspectRatio: Float?
            get() = resolution.split('x').mapNotNull { it.trim().toFloatOrNull() }
                .takeIf { it.size == 2 && it[1] > 0 }?.let { it[0] / it[1] }

        /**
         * Empty parts are skipped: Info("MJPEG 12 fps", "640x480") prints "MJPEG 12 fps 640x480".
         * aspectRatio of "1920x1080" is about 1.78, and it is null for "1920x0" or for text
         * without two numbers.
         */
        override fun toString() = listOf(title, resolution, timestamp).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /** Called on the player's threads. */
    interface Listener {
        fun onHasSubtitles(hasSubtitles: Boolean)
        fun onImage(bitmap: Bitmap?, blurred: Boolean)
        fun onImageOfBatch(bvf: BitmapVideoFrame, isLast: Boolean)
        fun onInfo(info: Info)
        fun onNewSubtitles(subtitles: String)
        fun onStartPlayback()
        fun onStopPlayback()
        fun onTimeUpdated(time: Long)
        fun onWaiting(value: Boolean)
        fun urlToShare(url: String)
    }

    override var state = Player.State.Stopped
        protected set
    /**
     * The first stream and the first archive are the defaults, and the camera id is used where
     * there are none. The ids stay writable, so another stream or archive can be picked before the
     * next play.
     */
    override var liveSourceId = StringUtils.trimHosts(camera.streams.firstOrNull() ?: camera.id)
    override var archSourceId = StringUtils.trimHosts(camera.archives.firstOrNull()?.id ?: camera.id)
    override var archStorageId: String? = camera.archives.firstOrNull()?.storageId

    protected var mDesiredHeight = 0
    protected var mKeyframes = false
    protected var mSpeakerDesired = false
    protected var mSpeakerEnabled = true

    /**
     * Because of SupervisorJob, a failed child cancels neither its siblings nor the scope.
     */
    protected val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These start as plain Jobs, so the first cancel has a job to act on.
     */
    private var snapshotJob: Job = Job()
    private var batchJob: Job = Job()

    protected val serverId get() = client.server.id
    protected val mediaUrl get() = client.mediaUrl()
    protected val authHeader get() = client.authentication().header

    override fun snapshot() {
        // The live key is built from the server and source alone, with no time or height.
        val key = cache.makeKey(serverId, liveSourceId)
        load(key) { client.media(liveSourceId).frameLive(mDesiredHeight).first() }
    }

    override fun snapshot(time: Long) {
        val key = cache.makeKey(serverId, archSourceId, archStorageId, time, mDesiredHeight, null)
        load(key) { client.media(liveSourceId, archSourceId, archStorageId).frameArchive(mDesiredHeight, time, null).first() }
    }

    /** The newest request wins; a failed one shows the cached frame of the key, if any. */
    private fun load(key: String, jpeg: suspend () -> ByteArray) {
        snapshotJob.cancel()
        snapshotJob = scope.launch {
            listener.onWaiting(true)
            // A failed fetch or decode is logged and becomes null, so the cached frame is used
            // instead.
            val bitmap = runCatching { decode(jpeg()).bitmap }.onFailure { Timber.w(it, "snapshot $key") }.getOrNull()
            // a cancelled request (a newer one, or the player gone) shows nothing
            ensureActive()
            // Only a frame that decoded is cached; a failure keeps the old entry.
            if (bitmap != null) cache.put(key, bitmap)
            listener.onWaiting(false)
            (bitmap ?: cache[key])?.let { listener.onImage(it, false) }
        }
    }

    /** Times that have no frame are left out; the last frame sent is marked isLast. */
    override fun snapshots(times: Set<Long>) {
        batchJob.cancel()
        batchJob = scope.launch {
            val media = client.media(liveSourceId, archSourceId, archStorageId)
            // Each frame is held back one step, so the last frame found can be sent with isLast.
            // Example: times {3, 1, 2} with no frame at 2 send 1 (false), then 3 (true). An empty
            // set, or a batch where every time fails, sends nothing.
            var held: BitmapVideoFrame? = null
            for (t in times.sorted()) {
                val bitmap = runCatching { decode(media.frameArchive(PREVIEW_HEIGHT, t, null).first()).bitmap }.getOrNull()
                // A cancelled batch stops here, so none of its later frames reach the listener.
                ensureActive()
                if (bitmap == null) continue
                held?.let { listener.onImageOfBatch(it, false) }
                held = BitmapVideoFrame(t, bitmap)
            }
            held?.let { listener.onImageOfBatch(it, true) }
        }
    }

    override fun destroy() {
        // stop runs first, while the scope is still alive. Cancelling the scope then ends the
        // snapshot and batch jobs and any coroutine a subclass started in it.
        stop()
        scope.cancel()
    }

    override fun setDesiredHeight(height: Int) {
        mDesiredHeight = height
    }

    override fun setKeyframes(keyframes: Boolean) {
        mKeyframes = keyframes
    }

    override fun setSpeakerDesired(desired: Boolean) {
        mSpeakerDesired = desired
    }

    override fun setSpeakerEnabled(enabled: Boolean) {
        mSpeakerEnabled = enabled
    }

    /** The speed is the one playArchive was given; these players have nothing to update. */
    override fun updateSpeedForeground() {}

    override fun updateSpeedBackground() {}

    companion object {
        const val PREVIEW_HEIGHT = 180
    }
}
