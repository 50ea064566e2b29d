/*
 * Records for the text settings kept through RoomDB.Settings, one per server and one per camera.
 * In cameraIds the list position gives the manual camera order, and each CameraOrder's flag says
 * whether that camera is enabled. Of all the fields, only rotationAngle can change in place.
 */
package com.pelrafen.an4.db

/**
 * A server's own settings: the chosen camera group and its cameras, the manual camera order and
 * which screens (NavTarget routes) the server's settings show, hide or cut.
 */
data class ServerSettingEntity(
    val serverId: Long = -1,
    val camerasLayoutId: String = "",
    val layoutCameraIds: List<String> = emptyList(),
    val cameraIds: List<CameraOrder> = emptyList(),
    val featuresVisible: List<String> = emptyList(),
    val featuresHidden: List<String> = emptyList(),
    val featuresCut: List<String> = emptyList(),
) {
    data class CameraOrder(val cameraId: String, val isEnabled: Boolean)
}

/** One camera's settings: image rotation, the events type filter, the archive and live stream chosen. */
data class CameraSettingEntity(
    val serverId: Long,
    val cameraId: String,
    var rotationAngle: Int = 0,
    val eventTypeId: Int = -1,
    val storageId: String = "",
    val liveStreamId: String = "",
)
