/*
 * Copies the camera's access rights, the rotation angle and the chosen and offered play methods
 * into the screen state, and its live and archive availability into the timeline state. Either
 * update is skipped while that state's value is null.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import com.pelrafen.utils.ui.Loading

internal fun CameraModel.applyCameraState(camera: Camera, client: Client, angle: RotationAngle, method: Player.Method, methods: List<Player.Method>) {
    _state.value = state.value?.copy(rotationAngle = angle,
                accessLive = camera.access.canSeeLive(),
                accessArchive = camera.access.canSeeArchive(),
                // the keyframe preference is only passed on for Axxon Next servers
                keyframes = if (client.server.isAxxonNext) prefs.keyframes else null,
                playMethod = method, playMethods = methods)
    // Intellect servers count as having live even with no streams, and a camera with no archives
    // gets archive loading Empty instead of Idle.
    stateTimeline.value = stateTimeline.value?.copy(
        accessLive = camera.access.canSeeLive(),
        accessArchive = camera.access.canSeeArchive(),
        hasLive = camera.streams.isNotEmpty() || client.server.isIntellect,
        hasArchive = camera.archives.isNotEmpty(), archiveLoading = if (camera.archives.isEmpty()) Loading.Empty else Loading.Idle)
}
