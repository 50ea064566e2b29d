/*
 * Plays media with one ExoPlayer, built on the first play and bound to the texture view. It is
 * released when the view leaves the window, and the next play builds a new one. Its events go to
 * the VideoView listener, and its cues become subtitles. A BufferDataSource is played as a
 * progressive stream; a URL goes through DefaultMediaSourceFactory with an optional Authorization
 * header.
 */
package com.pelrafen.an4.utils.video.exo

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.pelrafen.an4.utils.video.VideoView

/** Plays with ExoPlayer (media3): the bytes of a BufferDataSource, or a URL. */
@UnstableApi
class ExoVideoView(context: Context) : VideoView(context) {
    private var exo: ExoPlayer? = null
    /**
     * Kept so that a volume set before the engine exists applies once the engine is built.
     */
    private var volume = 1f

    override val player: Any? get() = exo

    private val events = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) = onVideoSize(videoSize.width, videoSize.height)

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_BUFFERING) mListener.onPreparing()
            // Buffering reports preparing and the end reports a stop; the start is reported
            // through onIsPlayingChanged.
            if (playbackState == Player.STATE_ENDED) mListener.onPlaybackStop()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) mListener.onPlaybackStart()
        }

        override fun onPlayerError(error: PlaybackException) = mListener.onPlaybackError(error.errorCode)

        override fun onCues(cueGroup: CueGroup) {
            // Cue texts are joined by newlines; an empty group clears the subtitles.
            subtitles.value = cueGroup.cues.mapNotNull { it.text }.joinToString("\n")
        }
    }

    private fun play(source: MediaSource) {
        val engine = exo ?: ExoPlayer.Builder(context).build().also {
            exo = it
            it.setVideoTextureView(textureView)
            it.addListener(events)
        }
        engine.volume = volume
        // Setting a source replaces whatever was playing, so play needs no stop first.
        engine.setMediaSource(source)
        engine.prepare()
        engine.play()
    }

    /**
     * The factory returns this same source every time, so the bytes come from dataSource whatever
     * the item's URI says.
     */
    fun play(dataSource: BufferDataSource) =
        play(ProgressiveMediaSource.Factory { dataSource }.createMediaSource(MediaItem.fromUri("buffer://stream")))

    fun play(url: String, authHeader: String) {
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(if (authHeader.isEmpty()) emptyMap() else mapOf("Authorization" to authHeader))
        play(DefaultMediaSourceFactory(http).createMediaSource(MediaItem.fromUri(url)))
    }

    override fun stop() {
        exo?.stop()
        subtitles.value = ""
    }

    override fun setSpeakerEnabled(enabled: Boolean) {
        volume = if (enabled) 1f else 0f
        exo?.volume = volume
    }

    override fun requestFrames(request: Boolean) {
        // Rebinds the texture view so frames show in this view again.
        if (!request) exo?.setVideoTextureView(textureView)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        exo?.release()
        exo = null
    }
}
