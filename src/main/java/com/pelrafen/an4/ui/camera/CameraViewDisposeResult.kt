/*
 * Tears down a camera view when its disposable effect leaves composition: it stops both video
 * players, cancels the model and unregisters the lifecycle observer.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.pelrafen.an4.utils.video.VideoView
import timber.log.Timber

internal class CameraViewDisposeResult(
    private val cameraId: String,
    private val vlcVideoView: VideoView,
    private val exoVideoView: VideoView,
    private val model: CameraModel,
    private val lifecycleObserver: LifecycleEventObserver,
    private val lifecycleOwner: State<LifecycleOwner>
) : DisposableEffectResult {

    override fun dispose() {
        Timber.d("feix onDispose $cameraId")

        vlcVideoView.stop()
        exoVideoView.stop()

        model.cancel()
        // The owner is read through State, so the observer is removed from the owner that is
        // current at disposal.
        lifecycleOwner.value.lifecycle.removeObserver(lifecycleObserver)
    }
}
