/*
 * Runs when the host releases the view: it stops playback and clears the shared state, so later
 * play or stop calls through that state do nothing.
 */
package com.pelrafen.an4.ui.debug

import androidx.compose.runtime.MutableState
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import timber.log.Timber

class ExoVideoViewReleaseAction(
    private val index: Int,
    private val videoViewState: MutableState<VideoView?>,
) : (ExoVideoView) -> Unit {
    override fun invoke(videoView: ExoVideoView) {
        Timber.d("onRelease $index")
        videoView.stop()
        videoViewState.value = null
    }
}
