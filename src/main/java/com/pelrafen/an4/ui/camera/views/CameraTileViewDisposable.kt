/*
 * Ends a camera tile's lifecycle hookup when its DisposableEffect leaves composition. dispose
 * first tells the model the lifecycle is destroyed, then removes the observer from the owner's
 * lifecycle.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.pelrafen.an4.ui.camera.CameraModel

class CameraTileViewDisposable(
    private val model: CameraModel,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
): DisposableEffectResult {

    override fun dispose() {
        model.onLifecycleDestroy()
        owner.lifecycle.removeObserver(observer)
    }
}
