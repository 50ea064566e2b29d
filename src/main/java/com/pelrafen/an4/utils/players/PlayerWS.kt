/*
 * Opens an OkHttp websocket to the live or archive URL and writes each binary message into a new
 * BufferDataSource, which the listener hands to ExoPlayer. When the socket closes or fails, the
 * source is finished so its reader reaches the end. In multicam, play takes a PlaybackManager slot
 * keyed by liveSourceId and stop gives it back.
 */
package com.pelrafen.an4.utils.players

import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.mediaHttp
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.Statistic
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/**
 * Reads the stream's bytes from a websocket at its URL into a BufferDataSource that ExoPlayer plays
 * (Listener.play). stream is given in multicam, where PlaybackManager may refuse to play.
 */
@UnstableApi
class PlayerWS(
    client: Client,
    camera: Camera,
    cache: BitmapCache,
    private val playbackManager: PlaybackManager,
    private val stream: Statistic?,
    private val listener: Listener,
) : PlayerBase(client, camera, cache, listener) {

    interface Listener : PlayerBase.Listener {
        fun play(dataSource: BufferDataSource)
        fun stop()
    }

    private var socket: WebSocket? = null

    override fun playLive() = play(Player.State.Live, mediaUrl.live(liveSourceId, mDesiredHeight))

    override fun playArchive(time: Long, speed: Int) =
        play(Player.State.Archive, mediaUrl.archive(archSourceId, archStorageId.orEmpty(), time, speed.toFloat(), mDesiredHeight))

    private fun play(state: Player.State, url: HttpUrl) {
        stop()
        // When the slot is refused, the tile shows one live snapshot instead and the state stays
        // Stopped.
        if (stream != null && !playbackManager.acquire(liveSourceId)) return snapshot()
        // Each play gets a new source, so an old socket's bytes go only into its own source.
        val dataSource = BufferDataSource()
        // The Authorization header is added only when authHeader is not empty.
        val request = Request.Builder().url(url).apply { if (authHeader.isNotEmpty()) header("Authorization", authHeader) }.build()
        socket = mediaHttp.newWebSocket(request, object : WebSocketListener() {
            // OkHttp calls these on its own threads; write holds the source's lock only while it
            // copies.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = dataSource.write(bytes.toByteArray())

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dataSource.finish()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Timber.w(t, "WS $url")
                dataSource.finish()
            }
        })
        this.state = state
        listener.urlToShare(url.toString())
        listener.play(dataSource)
        listener.onStartPlayback()
    }

    override fun stop() {
        playbackManager.release(liveSourceId)
        // The socket is cancelled whatever the state.
        socket?.cancel()
        socket = null
        if (!state.isPlaying) return
        state = Player.State.Stopped
        listener.stop()
        listener.onStopPlayback()
    }
}
