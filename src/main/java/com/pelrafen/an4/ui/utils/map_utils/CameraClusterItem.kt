/*
 * Adapts a Camera for map clustering, exposing its name, id, coordinates and angle through the
 * BaseClusterItem getters, with no snippet or z-index.
 */
package com.pelrafen.an4.ui.utils.map_utils

import com.pelrafen.model.Camera
import com.google.android.gms.maps.model.LatLng

class CameraClusterItem(val camera: Camera) : BaseClusterItem {
    override fun getSnippet(): String? = null
    override fun getZIndex(): Float? = null
    /**
     * A new LatLng is built from camera.location on every call rather than stored.
     */
    override fun getPosition(): LatLng = LatLng(camera.location.latitude, camera.location.longitude)
    override fun getTitle(): String = camera.name
    override val id: String get() = camera.id
    override val angle get() = camera.location.angle
}
