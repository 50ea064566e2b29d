/*
 * Holds the multicam screen's view state as one immutable data class that is replaced through copy
 * on every change, together with the tiles-or-map view mode. Map visibility rests on two fields:
 * viewMode chooses the mode, and visibleItems counts only while that mode is GEOMAP.
 */
package com.pelrafen.an4.ui.multicam

import com.pelrafen.an4.ui.maps.GeoSource
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.CamerasContainer
import com.pelrafen.model.Sorting
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.utils.ui.Loading

/**
 * TILES shows the grid alone, and GEOMAP adds the map with its cameras first.
 */
enum class ViewMode {
    TILES, GEOMAP;

    /**
     * Returns the other mode and leaves this one unchanged; callers store the result in state.
     */
    fun switch() = if (this == TILES) GEOMAP else TILES
}

/** The multicam screen: the groups and the chosen one, how cameras are sorted and played, the map mode. */
data class MulticamState(
    val cameraSortingMethod: Sorting.Cameras = Sorting.Cameras.Id,
    val showDisactivatedCameras: Boolean = false,
    val progress: Loading = Loading.Idle,
    val selectedGroup: CamerasContainer? = null,
    val groups: List<CamerasContainer> = emptyList(),
    val liveVideo: Boolean = false,
    val keyFrames: Boolean? = null,
    val columns: Int = 4,
    val playMethod: Player.Method = Player.Method.default,
    val playMethods: List<Player.Method> = emptyList(),
    val source: GeoSource = GeoSource.GoogleNormal,
    /** The cameras have locations and the map is not a screen of its own (startUi). */
    val mapAvailable: Boolean = false,
    val showLimitedPlate: Boolean = false,
    val search: String = "",
    val searchMode: Boolean = false,
    val mapClickItems: String = "",
    val cameraStates: Map<String, OnlineState> = emptyMap(),
    val mapReady: Boolean = false,
    val viewMode: ViewMode = ViewMode.TILES,
    /** The cameras the map shows (GeoMap.Listener.visibleItems). */
    val visibleItems: List<String> = emptyList(),
) {
    /** The grid puts the map and its cameras first only in the map mode. */
    val visibleMapItemIds get() = if (viewMode == ViewMode.GEOMAP) visibleItems else emptyList()
}
