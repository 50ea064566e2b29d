/*
 * Tells the video area which source to show. Each case carries only what that source needs,
 * including the header used for URL playback.
 */
package com.pelrafen.an4.ui.camera

import android.graphics.Bitmap
import com.pelrafen.an4.utils.video.exo.BufferDataSource

/** What the video area shows: a URL a video view plays, the bytes ExoPlayer plays, or a frame. */
sealed class VideoState {
    class PlayUrl(val url: String, val authHeader: String) : VideoState()
    class PlayData(val dataSource: BufferDataSource) : VideoState()
    class Snapshot(val bitmap: Bitmap) : VideoState()
}
