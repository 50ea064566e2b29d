/*
 * Stacks an ImageView over a TextureView. Video renders into the texture, and each texture update
 * is copied to a bitmap, unwrapped by dewarp and shown in the image on top. Stills take the same
 * show path. The last bitmap is kept so that a new box aspect can redraw it. A player comes from a
 * provider that is polled on the main thread until it answers, and each distinct player is
 * attached to the texture once.
 */
package com.pelrafen.an4.utils.dewarper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import org.videolan.libvlc.MediaPlayer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Shows a fisheye picture unwrapped into a panorama of the box's aspect: a still (setImage), or the
 * frames of the player the provider hands over (ExoPlayer or libVLC's MediaPlayer), which then
 * render into this view.
 */
class DewarpView(context: Context) : FrameLayout(context) {
    /** The view knows the picture's format: a still, an aspect ratio or the box's orientation came. */
    var videoFormatReceived = false
        private set

    private val texture = TextureView(context)
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private var boxAspectRatio = 16f / 9
    private var last: Bitmap? = null
    private var provider: () -> Any? = { null }
    private var attached: Any? = null

    init {
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added second, so the image draws over the texture and covers the raw fisheye frame.
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // Copies the current frame at every update and unwraps it in this callback, on the
                // thread that delivers texture updates.
                texture.bitmap?.let(::show)
            }

            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {}
            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = true
        }
    }

    fun setImage(b: Bitmap) {
        videoFormatReceived = true
        show(b)
    }

    fun setAspectRatio(ratio: Float?) {
        // A null or non-positive ratio changes nothing.
        if (ratio != null && ratio > 0) videoFormatReceived = true
    }

    fun forceOrientation(boxAspectRatio: Float) {
        // NaN, infinities, zero and negative values are ignored, so boxAspectRatio always stays a
        // usable divisor in dewarp.
        if (boxAspectRatio.isFinite() && boxAspectRatio > 0) {
            this.boxAspectRatio = boxAspectRatio
            videoFormatReceived = true
            last?.let(::show)
        }
    }

    /** Asked until it gives a player (every 200 ms while shown). */
    fun setPlayerProvider(provider: () -> Any?) {
        this.provider = provider
        poll()
    }

    private fun poll() {
        val player = provider()
        if (player == null) {
            // Polling stops once the view is detached. A later setPlayerProvider call starts it
            // again.
            if (isAttachedToWindow) postDelayed(::poll, 200)
        } else if (player !== attached) {
            attach(player)
        }
    }

    @OptIn(UnstableApi::class)
    private fun attach(player: Any) {
        when (player) {
            is ExoPlayer -> player.setVideoTextureView(texture)
            is MediaPlayer -> player.vlcVout.run {
                // Views already attached are detached first. The texture is then set and attached,
                // so VLC renders into it.
                if (areViewsAttached()) detachViews()
                setVideoView(texture)
                attachViews()
            }
        }
        attached = player
    }

    private fun show(b: Bitmap) {
        last = b
        image.setImageBitmap(dewarp(b, boxAspectRatio))
    }
}

/** Unwraps the fisheye circle of src (centred, as wide as its shorter side) into a panorama of aspect w/h. */
fun dewarp(src: Bitmap, aspect: Float, outWidth: Int = 640): Bitmap {
    // Example: outWidth 640 with aspect 16/9 gives outHeight 360. A very wide aspect still gives
    // at least one row.
    val outHeight = (outWidth / aspect).toInt().coerceAtLeast(1)
    val cx = src.width / 2f
    val cy = src.height / 2f
    val radius = min(cx, cy)
    val pixels = IntArray(src.width * src.height)
    src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
    val out = IntArray(outWidth * outHeight)
    for (y in 0 until outHeight) {
        // Row 0 samples the rim of the circle and later rows move toward the centre, so the outer
        // edge of the fisheye ends up at the top of the panorama.
        val r = radius * (1 - y.toFloat() / outHeight)
        for (x in 0 until outWidth) {
            // Each column is one angle, from 0 up to just under a full turn. Example: column 160
            // of 640 lies a quarter turn (90°) from the +x axis.
            val a = 2 * PI * x / outWidth
            // Nearest-neighbour sampling: coordinates are truncated, and clamping keeps points on
            // the rim inside the source.
            val sx = (cx + r * cos(a)).toInt().coerceIn(0, src.width - 1)
            val sy = (cy + r * sin(a)).toInt().coerceIn(0, src.height - 1)
            out[y * outWidth + x] = pixels[sy * src.width + sx]
        }
    }
    return Bitmap.createBitmap(out, outWidth, outHeight, Bitmap.Config.ARGB_8888)
}
