/*
 * Adds tap handling to a tile only when the camera state allows live or archive access; otherwise
 * detect returns at once and taps do nothing.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelrafen.an4.ui.camera.CameraViewState

internal class TileClickDetector(
    private val state: CameraViewState,
    private val onClick: () -> Unit
) {

    suspend fun PointerInputScope.detect() {
        if (state.accessLive || state.accessArchive) {
            detectTapGestures(onTap = { onClick() })
        }
    }

}
