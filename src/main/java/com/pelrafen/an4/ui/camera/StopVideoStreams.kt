/*
 * Stops the player and sets timeline loading to Idle, if timeline state exists.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.utils.ui.Loading

internal fun CameraModel.stopVideoStreams() {
    player.stop()
    stateTimeline.value = stateTimeline.value?.copy(loading = Loading.Idle)
}
