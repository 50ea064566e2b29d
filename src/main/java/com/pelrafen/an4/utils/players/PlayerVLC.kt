/*
 * Builds the live or archive URL and passes it to the listener to play. In multicam, play must
 * first get a PlaybackManager slot keyed by liveSourceId, and stop gives that slot back.
 */
package com.pelrafen.an4.utils.players

import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.Statistic
import okhttp3.HttpUrl

/**
 * Hands the stream's URL to the view that plays it with libVLC (Listener.playUrl); rtsp asks for
 * the RTSP form of the URL. stream is given in multicam, where PlaybackManager may refuse to play.
 */
class PlayerVLC(
    client: Client,
    camera: Camera,
    cache: BitmapCache,
    private val playbackManager: PlaybackManager,
    private val stream: Statistic?,
    private val listener: Listener,
    private val rtsp: Boolean,
) : PlayerBase(client, camera, cache, listener) {

    interface Listener : PlayerBase.Listener {
        fun playUrl(videoUrl: String)
        fun stop()
    }

    override fun playLive() = play(Player.State.Live, mediaUrl.live(liveSourceId, mDesiredHeight))

    override fun playArchive(time: Long, speed: Int) =
        play(Player.State.Archive, mediaUrl.archive(archSourceId, archStorageId.orEmpty(), time, speed.toFloat(), mDesiredHeight))

    private fun play(state: Player.State, url: HttpUrl) {
        stop()
        // When the slot is refused, the tile shows one live snapshot instead and the state stays
        // Stopped.
        if (stream != null && !playbackManager.acquire(liveSourceId)) return snapshot()
        val videoUrl = if (rtsp) "rtsp" + url.toString().removePrefix(url.scheme) else url.toString()
        this.state = state
        listener.urlToShare(videoUrl)
        listener.playUrl(videoUrl)
        listener.onStartPlayback()
    }

    override fun stop() {
        // The slot is given back even when nothing played; releasing a key that is not held does
        // nothing.
        playbackManager.release(liveSourceId)
        if (!state.isPlaying) return
        state = Player.State.Stopped
        listener.stop()
        listener.onStopPlayback()
    }
}
