/*
 * Publishes player info into the camera state, but only when the listener has FPS display turned
 * on.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.an4.utils.players.PlayerBase

private suspend fun CameraModel.updateInfoState(
    listener: VideoViewListener,
    info: PlayerBase.Info,
) {
    if (listener.showFps) {
        _state.value = state.value?.copy(
            info = info
        )
    }
}
