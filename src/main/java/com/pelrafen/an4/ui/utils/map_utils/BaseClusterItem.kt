/*
 * Lets a camera be placed and clustered on a map while also carrying an id, a view angle, and a
 * tag that defaults to 0.
 */
package com.pelrafen.an4.ui.utils.map_utils

import com.google.maps.android.clustering.ClusterItem

/** A camera on the map: where it is (ClusterItem) and where it looks (angle, degrees). */
interface BaseClusterItem : ClusterItem {
    val id: String
    val angle: Double
    val tag: Int get() = 0
}
