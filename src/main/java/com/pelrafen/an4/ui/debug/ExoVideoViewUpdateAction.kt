/*
 * Runs on each host update of the view and only logs the index, leaving the view unchanged.
 */
package com.pelrafen.an4.ui.debug

import com.pelrafen.an4.utils.video.exo.ExoVideoView
import timber.log.Timber

class ExoVideoViewUpdateAction(
    private val index: Int,
) : (ExoVideoView) -> Unit {
    override fun invoke(videoView: ExoVideoView) {
        Timber.d("update $index")
    }
}
