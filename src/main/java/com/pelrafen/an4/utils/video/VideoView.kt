/*
 * Lays out a TextureView inside the FrameLayout so the video keeps its aspect ratio after
 * rotation. Subclasses bind an engine to the texture and call onVideoSize once the frame size is
 * known. The layout is redone when the view size, the video size, the rotation or fitWidth
 * changes. Player events go to the single Listener, whose methods do nothing by default.
 */
package com.pelrafen.an4.utils.video

import android.content.Context
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A view that plays a video stream into its TextureView, turned by the rotation angle. */
abstract class VideoView(context: Context) : FrameLayout(context) {

    interface Listener {
        fun onInfo(info: PlayerBase.Info) {}
        fun onPreparing() {}
        fun onPlaybackStart() {}
        fun onPlaybackStop() {}
        fun onPlaybackError(e: Int) {}
    }

    /**
     * This no-op listener is in place until setListener, so subclasses can call it without null
     * checks.
     */
    protected var mListener: Listener = object : Listener {}
    protected val textureView = TextureView(context)
    protected val subtitles = MutableStateFlow("")
    val subtitlesText: StateFlow<String> = subtitles

    /** The picture fills the width (cropped) rather than fitting whole. */
    var fitWidth = false
        set(value) {
            field = value
            layoutVideo()
        }
    private var rotationAngle = RotationAngle.ANGLE_0
    protected var videoWidth = 0
    protected var videoHeight = 0

    /** The engine that plays (ExoPlayer, libVLC's MediaPlayer); null before the first play. */
    abstract val player: Any?

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun getView(context: Context): View = this

    fun setListener(l: Listener) {
        mListener = l
    }

    fun setRotationAngle(angle: RotationAngle) {
        rotationAngle = angle
        layoutVideo()
    }

    abstract fun stop()
    abstract fun setSpeakerEnabled(enabled: Boolean)

    /** true: another view (the dewarper) takes the player's frames; false: this view shows them again. */
    abstract fun requestFrames(request: Boolean)

    protected fun onVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        // The Info title is the class name without "VideoView": "Exo" or "Vlc".
        mListener.onInfo(PlayerBase.Info(javaClass.simpleName.removeSuffix("VideoView"), "${width}x$height"))
        // Posted, so the layout change runs on the main thread.
        post { layoutVideo() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { layoutVideo() }
    }

    /** Sizes the texture to the video's aspect within this view (turned), then rotates it. */
    private fun layoutVideo() {
        if (width == 0 || height == 0) return
        val turned = rotationAngle.swap
        // The ratio is 16:9 until the video reports its size.
        val ratio = if (videoWidth > 0 && videoHeight > 0) videoWidth.toFloat() / videoHeight else 16f / 9
        val shown = if (turned) 1 / ratio else ratio
        var w = width.toFloat()
        var h = w / shown
        // Example with a 1080x1920 view and 1920x1080 video: at angle 0, w is 1080 and h is 607,
        // so the texture is 1080x607. At 90°, shown is 0.5625 and h is 1920, so the texture is
        // laid out at 1920x1080 and then rotated to fill the view. With fitWidth, the full width
        // is kept and h may pass the view's height.
        if (!fitWidth && h > height) {
            h = height.toFloat()
            w = h * shown
        }
        // A turned texture is laid out with its sides swapped, so it fits once rotated.
        val (tw, th) = if (turned) h to w else w to h
        textureView.layoutParams = LayoutParams(tw.toInt(), th.toInt(), Gravity.CENTER)
        textureView.rotation = rotationAngle.degrees.toFloat()
    }
}
