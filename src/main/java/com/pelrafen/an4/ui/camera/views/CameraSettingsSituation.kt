/*
 * Enumerates the situations a CameraSettingsState can hold; HIDE is its default.
 */
package com.pelrafen.an4.ui.camera.views

enum class CameraSettingsSituation {
    MJPEG_RESOLUTIONS,

    LIVE_H264,

    ARCHIVE_STREAMS,

    HIDE,
}
