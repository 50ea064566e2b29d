package com.pelrafen.an4.ui.camera.views

/**
 * Defaults mean hidden settings with no streams, where index 0 matches no entry.
 */
data class CameraSettingsState(
    val situation: CameraSettingsSituation = CameraSettingsSituation.HIDE,
    val streamNames: List<String> = emptyList(),
    /** Index of selected stream in [streamNames]. */
    val currentStreamIndex: Int = 0,
)
