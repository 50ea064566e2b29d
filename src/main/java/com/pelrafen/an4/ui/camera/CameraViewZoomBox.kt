/*
 * Fills the available space with a Box holding PtzView for cameraId. Reading contentBounds.value
 * during composition subscribes to that state, so each new Rect triggers recomposition and reaches
 * PtzView.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import com.pelrafen.an4.ui.ptz.PtzView

@Composable
internal fun AnimatedVisibilityScope.CameraViewZoomBox(
    cameraId: String,
    contentBounds: MutableState<Rect>
) {
    Box(Modifier.fillMaxSize()) {
        PtzView(
            cameraId,
            contentBounds.value
        )
    }
}
