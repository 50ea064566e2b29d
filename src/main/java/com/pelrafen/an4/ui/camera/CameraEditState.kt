/*
 * Holds the camera screen's edit mode together with two Compose states that the screen toggles,
 * and derives flags for the modes it checks. Only mode is a constructor property, so copy and
 * equality ignore isFilter and showTools, and a copy starts them again at false and true.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** The screen's edit mode (export, dewarp, PTZ, events, ...); null: none. */
data class CameraEditState(val mode: Feature? = null) {
    /** Whether the events filter (or the VMDA drawing) is shown. */
    val isFilter: MutableState<Boolean> = mutableStateOf(false)
    /** Whether the edit tools fit the screen; null: too narrow for any. */
    val showTools: MutableState<Boolean?> = mutableStateOf(true)

    val isActivated get() = mode != null
    val isDewarp get() = mode == Feature.Dewarp
    val isEvents get() = mode == Feature.Events
    val isPtz get() = mode == Feature.Telemetry

    /**
     * Resets only the filter flag; mode and showTools stay as they are.
     */
    fun clear() {
        isFilter.value = false
    }

    fun forceShowTools(show: Boolean?) {
        showTools.value = show
    }
}
