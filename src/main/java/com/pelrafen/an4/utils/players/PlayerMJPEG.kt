/*
 * Plays an MJPEG stream over HTTP in one coroutine of the shared scope: openMjpeg yields JPEGs,
 * and each one is decoded with its time and handed to the listener along with the time and Info.
 * The camera's microphone plays in a second job. play always stops first, so only one stream and
 * one sound job run at a time. The stream's own end or an IOException reports the stop from inside
 * the job; a cancel leaves that report to stop().
 */
package com.pelrafen.an4.utils.players

import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.decode
import com.pelrafen.an4.utils.mjpeg.openMjpeg
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import timber.log.Timber
import java.io.IOException
import java.text.DateFormat
import java.util.Date

/**
 * Plays the server's MJPEG streams (client.mediaUrl()): each frame is decoded and handed to
 * Listener.onImage. Live frames are timed now, archive ones from the start time on at the speed.
 */
class PlayerMJPEG(client: Client, camera: Camera, cache: BitmapCache, private val listener: Listener) :
    PlayerBase(client, camera, cache, listener) {

    interface Listener : PlayerBase.Listener {
        fun onHasSound(hasSound: Boolean)
        fun playAudioSample(audioBytes: ByteArray)
    }

    private var targetFps = 0
    /**
     * This job starts completed, so the stop() at the first play sees nothing playing and reports
     * no stop.
     */
    private var playJob: Job = Job().apply { complete() }
    private var soundJob: Job = Job()
    private val df = DateFormat.getTimeInstance(DateFormat.MEDIUM)

    /** At most fps frames a second are shown; 0: all. */
    fun setTargetFps(fps: Int) {
        targetFps = fps
    }

    override fun playLive() =
        play(Player.State.Live, mediaUrl.live(liveSourceId, mDesiredHeight), System.currentTimeMillis(), 1)

    override fun playArchive(time: Long, speed: Int) = play(
        Player.State.Archive,
        mediaUrl.archive(archSourceId, archStorageId.orEmpty(), time, speed.toFloat(), mDesiredHeight),
        time, speed,
    )

    private fun play(state: Player.State, url: HttpUrl, time: Long, speed: Int) {
        stop()
        this.state = state
        listener.urlToShare(url.toString())
        listener.onWaiting(true)
        playJob = scope.launch {
            try {
                val (call, frames) = openMjpeg(url, authHeader)
                // Cancelling the job also cancels the HTTP call, so stop closes the connection.
                coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
                val started = System.currentTimeMillis()
                var shown = 0L
                var second = started
                var count = 0
                while (isActive) {
                    val jpeg = frames.next() ?: break
                    val now = System.currentTimeMillis()
                    // Frames are dropped before decoding while the last shown frame is younger
                    // than 1000 / targetFps ms; at 5 fps that is 200 ms.
                    if (targetFps > 0 && shown > 0 && now - shown < 1000 / targetFps) continue
                    // Live frames are timed now; archive frames are timed start + elapsed × speed.
                    // Example: from time T at speed 2, a frame 1500 ms later is timed T + 3000.
                    val frame = decode(jpeg, if (state == Player.State.Live) now else time + (now - started) * speed)
                    val bitmap = frame.bitmap ?: continue
                    // A stop during decoding must not show a frame after onStopPlayback.
                    if (!isActive) break
                    // Only the first shown frame ends the wait and reports the start.
                    if (shown == 0L) {
                        listener.onWaiting(false)
                        listener.onStartPlayback()
                    }
                    shown = now
                    count++
                    listener.onImage(bitmap, false)
                    listener.onTimeUpdated(frame.dateUtc)
                    // Once a second, the frames shown since the last report become the fps: 12
                    // frames in that second send "MJPEG 12 fps".
                    if (now - second >= 1000) {
                        listener.onInfo(PlayerBase.Info("MJPEG $count fps", "${bitmap.width}x${bitmap.height}", df.format(Date(frame.dateUtc))))
                        second = now
                        count = 0
                    }
                }
            } catch (e: IOException) {
                if (isActive) Timber.w(e, "MJPEG $url")
            }
            // The job is still active here only after the stream's own end or error. The player's
            // state is set here, not the parameter that shadows it.
            if (isActive) {
                listener.onWaiting(false)
                this@PlayerMJPEG.state = Player.State.Stopped
                listener.onStopPlayback()
            }
        }
        // Sound starts on the caller's thread right after the job is launched; it does not wait
        // for the first frame.
        playSound(state, time)
    }

    /** The camera's microphone plays along where the speaker is wanted and on. */
    private fun playSound(state: Player.State, time: Long) {
        val audio = client.audio(camera.id)
        val mic = audio?.microphone()
        // Whether there is sound is reported on every play, even when the speaker is off.
        listener.onHasSound(mic != null)
        if (audio == null || mic == null || !mSpeakerDesired || !mSpeakerEnabled) return
        val frames = if (state == Player.State.Live) audio.audioInLive(mic) else audio.audioInArc(mic, time, System.currentTimeMillis())
        soundJob = frames.onEach { listener.playAudioSample(it.data) }.catch { Timber.w(it) }.launchIn(scope)
    }

    override fun setSpeakerEnabled(enabled: Boolean) {
        super.setSpeakerEnabled(enabled)
        // Turning the speaker back on does not restart the sound; the next play does.
        if (!enabled) soundJob.cancel()
    }

    override fun stop() {
        // This is read before cancel, because a cancelled job is no longer active.
        val wasPlaying = playJob.isActive
        playJob.cancel()
        soundJob.cancel()
        state = Player.State.Stopped
        if (wasPlaying) listener.onStopPlayback()
    }
}
