/*
 * Plays a URL with one libVLC MediaPlayer, built on the first play with its own LibVLC instance;
 * both are released when the view leaves the window. The video output is attached to the texture
 * view, detached while another view takes the frames, and attached again afterwards. A Basic
 * Authorization header becomes libVLC's HTTP user and password options.
 */
package com.pelrafen.an4.utils.video.vlc

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.pelrafen.an4.utils.video.VideoView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import timber.log.Timber

/** Plays a URL (RTSP, HTTP) with libVLC. Its native libraries load on the first play; where they cannot, the mListener gets an error. */
class VlcVideoView(context: Context) : VideoView(context) {
    private var vlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var volume = 100

    override val player: Any? get() = mediaPlayer

    /**
     * --network-caching=300 asks libVLC to buffer 300 ms of network input.
     */
    private fun engine(): MediaPlayer = mediaPlayer ?: MediaPlayer(LibVLC(context, arrayListOf("--network-caching=300")).also { vlc = it }).also { p ->
        mediaPlayer = p
        p.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Opening -> mListener.onPreparing()
                MediaPlayer.Event.Playing -> mListener.onPlaybackStart()
                MediaPlayer.Event.Stopped, MediaPlayer.Event.EndReached -> mListener.onPlaybackStop()
                MediaPlayer.Event.EncounteredError -> mListener.onPlaybackError(event.type)
                // Vout comes when the video output starts; the size is read from the current video
                // track.
                MediaPlayer.Event.Vout -> p.currentVideoTrack?.let { onVideoSize(it.width, it.height) }
            }
        }
        attach(p)
    }

    private fun attach(p: MediaPlayer) = p.vlcVout.run {
        // Detaching first lets attach run again on an output that is already attached.
        if (areViewsAttached()) detachViews()
        setVideoView(textureView)
        // The size is at least 1x1, because the texture may not be laid out yet.
        setWindowSize(textureView.width.coerceAtLeast(1), textureView.height.coerceAtLeast(1))
        attachViews()
    }

    /** authHeader: a Basic header, given to libVLC as the HTTP user and password. */
    fun play(url: String, authHeader: String) {
        try {
            val p = engine()
            val media = Media(vlc, Uri.parse(url))
            val credentials = authHeader.takeIf { it.startsWith("Basic ") }
                ?.let { String(Base64.decode(it.removePrefix("Basic "), Base64.NO_WRAP)) }
            if (credentials != null) {
                // The credentials are split at the first colon, so "user:pa:ss" gives user "user"
                // and password "pa:ss". Headers of any other kind send no credentials.
                media.addOption(":http-user=" + credentials.substringBefore(':'))
                media.addOption(":http-pwd=" + credentials.substringAfter(':'))
            }
            p.media = media
            // The player keeps its own reference to the media, so the local one is released at
            // once.
            media.release()
            p.volume = volume
            p.play()
        } catch (e: Throwable) {
            // UnsatisfiedLinkError where libVLC's native code cannot load (e.g. on the JVM)
            Timber.e(e, "libVLC")
            mListener.onPlaybackError(-1)
        }
    }

    override fun stop() {
        mediaPlayer?.stop()
    }

    override fun setSpeakerEnabled(enabled: Boolean) {
        volume = if (enabled) 100 else 0
        mediaPlayer?.volume = volume
    }

    override fun requestFrames(request: Boolean) {
        val p = mediaPlayer ?: return
        if (request) p.vlcVout.detachViews() else attach(p)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mediaPlayer?.release()
        vlc?.release()
        mediaPlayer = null
        vlc = null
    }
}
