/*
 * Declares the callbacks a map sends to the screen that hosts it: taps on the map, on a camera or
 * on a cluster, map readiness, and the ids of the cameras in view.
 */
package com.pelrafen.an4.ui.utils.map_utils

import com.pelrafen.model.Camera

object GeoMap {
    /** What the map reports to its screen. */
    interface Listener {
        fun onMapClick()
        fun onMapItemClick(cameraId: String)
        fun onMapReady()
        fun onMapClusterClick(cameras: List<Camera>)
        /** The ids of the cameras the map shows. */
        fun visibleItems(items: List<String>)
    }
}
