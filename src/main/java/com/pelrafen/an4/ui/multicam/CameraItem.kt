/*
 * Describes one camera by server, id, name, online state, location and active flag, and turns it
 * on demand into a map cluster item whose identity is its camera id, position and tag.
 */
package com.pelrafen.an4.ui.multicam

import com.pelrafen.an4.ui.utils.map_utils.BaseClusterItem
import com.pelrafen.model.Location
import com.pelrafen.model.axxonnext.OnlineState
import com.google.android.gms.maps.model.LatLng

data class CameraItem(
    val serverId: Long,
    val cameraId: String,
    val name: String,
    val state: OnlineState = OnlineState.Undefined,
    val location: Location = Location(),
    val active: Boolean
) {

    /**
     * Each call builds a new object; id and angle are copied once at creation, while getPosition
     * reads the camera's location again on every call.
     */
    fun toClusterItem(): BaseClusterItem =
        object : BaseClusterItem {

            override var id: String = this@CameraItem.cameraId

            override fun getTitle(): String = this@CameraItem.name

            override fun getSnippet(): String? = null

            override fun getZIndex(): Float? = null

            override val angle: Double = this@CameraItem.location.angle

            override fun getPosition(): LatLng =
                LatLng(
                    this@CameraItem.location.latitude,
                    this@CameraItem.location.longitude
                )

            override fun equals(other: Any?): Boolean {
                // Title and angle are left out, so two items with the same id, position and tag
                // count as equal.
                return if (other is BaseClusterItem) id == other.id && position == other.position && tag == other.tag
                else false
            }

            // Plain sum of the hashes of the members equals compares
            override fun hashCode(): Int {
                var result = id.hashCode()
                result += position.hashCode()
                result += tag
                return result
            }
        }
}
