/*
 * Creates the ExoVideoView for a Compose host view, attaches the debug listener, and stores the
 * view in a shared state that playback code reads.
 */
package com.pelrafen.an4.ui.debug

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.an4.utils.video.exo.ExoVideoView

class ExoVideoViewFactory(
    private val context: Context,
    private val listener: DebugVideoListener,
    private val videoViewState: MutableState<VideoView?>,
) : (Context) -> ExoVideoView {
    /**
     * The view is built with the constructor's context, not the invoke argument.
     */
    override fun invoke(context: Context): ExoVideoView =
        ExoVideoView(
            this@ExoVideoViewFactory.context
        ).apply {
            setListener(listener)
            fitWidth = true
            videoViewState.value = this@apply
        }
}
