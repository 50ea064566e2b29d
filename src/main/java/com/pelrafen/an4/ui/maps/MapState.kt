/*
 * Holds the map screen's UI state as one immutable value; every field has a default, so a plain
 * MapState() is a valid empty starting state.
 */
package com.pelrafen.an4.ui.maps

import com.pelrafen.an4.ui.utils.map_utils.CameraClusterItem
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.OnlineState

data class MapState(
    val mapSource: GeoSource = GeoSource.GoogleNormal,
    val items: List<CameraClusterItem> = listOf(),
    val cameraStates: Map<String, OnlineState> = mapOf(),
    val isLoading: Boolean = false,
    val cameraId: String = "",
    val camerasDialog: List<Camera> = listOf(),
    val errorNoCameras: Boolean = false,
    val showVideoOnMap: Boolean = false,
)
