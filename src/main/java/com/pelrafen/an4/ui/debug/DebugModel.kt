/*
 * Tests the MJPEG player on the current server's first camera and reports what it does in a
 * DebugState. start looks up that camera on an IO coroutine and creates the player with this model
 * as its listener. playLive and stop then drive the player, and dispose destroys it. The listener
 * callbacks and start all change the state through update, which counts frames and keeps the last
 * image, info and status.
 */
package com.pelrafen.an4.ui.debug

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.mjpeg.BitmapVideoFrame
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.players.PlayerMJPEG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** loading: what the player does (idle, connecting, ready, waiting, playing, stopped, or the error). */
data class DebugState(
    val loading: String = "idle",
    val cameraId: String = "",
    val cameraName: String = "",
    val info: String = "",
    val frames: Int = 0,
    val frame: Bitmap? = null,
)

/** The player test: picks the current server's first camera and plays it live in an MJPEG player. */
class DebugModel(private val clientProvider: ClientProvider, private val cache: BitmapCache) :
    ViewModelBase<DebugState>(), PlayerMJPEG.Listener {
    /**
     * Null until start has found a camera, and again after dispose; playLive and stop do nothing
     * while it is null.
     */
    private var player: PlayerMJPEG? = null

    /**
     * The latest state, changed only inside update, so each change starts from the one before even
     * when the posted value has not yet reached the LiveData.
     */
    private var current = DebugState()

    /**
     * Locked because update runs from the IO coroutine in start and from the player callbacks; the
     * lock keeps each read and write whole, and postValue can be called from any thread and hands
     * the value to the main thread.
     */
    private fun update(change: DebugState.() -> DebugState) = synchronized(this) {
        current = current.change()
        _state.postValue(current)
    }

    fun start() {
        update { copy(loading = "connecting") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The last client the provider has, then the first camera of its configuration; an
                // empty camera list throws, and the error shows as "error: " with its message.
                val client = clientProvider.last.first()
                val camera = client.configuration().cameras().first()
                // The player is only created here; nothing plays until playLive.
                player = PlayerMJPEG(client, camera, cache, this@DebugModel)
                update { copy(loading = "ready", cameraId = camera.id, cameraName = camera.name) }
            }.onFailure { e -> update { copy(loading = "error: ${e.message}") } }
        }
    }

    fun dispose() {
        // The player is dropped after destroy, so later calls do nothing.
        player?.destroy()
        player = null
    }

    fun playLive() = player?.playLive()

    fun stop() = player?.stop()

    /**
     * Every image, even a null one, adds one to frames and sets playing.
     */
    override fun onImage(bitmap: Bitmap?, blurred: Boolean) = update { copy(loading = "playing", frames = frames + 1, frame = bitmap) }
    override fun onInfo(info: PlayerBase.Info) = update { copy(info = info.toString()) }
    /**
     * The end of waiting leaves the status as it was until the next image sets playing.
     */
    override fun onWaiting(value: Boolean) = update { if (value) copy(loading = "waiting") else this }
    override fun onStopPlayback() = update { copy(loading = "stopped") }
    /**
     * The remaining callbacks play no part in the test and do nothing.
     */
    override fun onStartPlayback() = Unit
    override fun onHasSubtitles(hasSubtitles: Boolean) = Unit
    override fun onImageOfBatch(bvf: BitmapVideoFrame, isLast: Boolean) = Unit
    override fun onNewSubtitles(subtitles: String) = Unit
    override fun onTimeUpdated(time: Long) = Unit
    override fun urlToShare(url: String) = Unit
    override fun onHasSound(hasSound: Boolean) = Unit
    override fun playAudioSample(audioBytes: ByteArray) = Unit
}
