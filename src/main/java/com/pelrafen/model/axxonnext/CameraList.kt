/*
 * Wire model of an AxxonNext server's camera list. Each entry holds a camera's access point, ids,
 * name, flags, streams, archives, PTZ units and detectors. Every constructor parameter has a
 * default, so Kotlin generates a no-argument constructor and a field missing from the input keeps
 * its default.
 */
package com.pelrafen.model.axxonnext

import com.pelrafen.model.CameraAccess
import java.io.Serializable

/** The camera list of an AxxonNext server (the wire object of the configuration call). */
class CameraList(val cameras: List<CameraFromList> = emptyList()) {

    /**
     * isActivated and enabled default to true and camera_access to FULL, so an entry that omits
     * them counts as active and fully accessible. groups and detectors stay null when absent,
     * while the other lists default to empty.
     */
    class CameraFromList(
        val accessPoint: String = "",
        val streamId: String = "",
        val displayId: String = "",
        val displayName: String = "",
        val isActivated: Boolean = true,
        val enabled: Boolean = true,
        val armState: String = "",
        val videoStreams: List<VideoStream> = emptyList(),
        val archives: List<StreamIdContainer> = emptyList(),
        val camera_access: CameraAccess = CameraAccess.FULL,
        val panomorph: Boolean = false,
        val latitude: Double = 0.0,
        val longitude: Double = 0.0,
        val azimuth: Double = 0.0,
        val ipAddress: String? = null,
        val model: String? = null,
        val vendor: String? = null,
        val comment: String? = null,
        val ptzs: List<Ptz> = emptyList(),
        val groups: Collection<String>? = null,
        val detectors: List<Detector>? = null,
    )

    class VideoStream(val id: String = "")

    /**
     * Ptz uses mutable properties with initialisers rather than constructor parameters, so each of
     * move, zoom, focus and iris starts as a PtzFeature with every flag false.
     */
    class Ptz {
        var id: String? = null
        var isActive: Boolean = false
        var areaZoom: Boolean = false
        var pointMove: Boolean = false
        var move: PtzFeature = PtzFeature()
        var zoom: PtzFeature = PtzFeature()
        var focus: PtzFeature = PtzFeature()
        var iris: PtzFeature = PtzFeature()
    }

    /**
     * All flags default to false, so a feature missing from the input reports no mode at all.
     */
    class PtzFeature(
        val isContinous: Boolean = false,
        val isRelative: Boolean = false,
        val isAbsolute: Boolean = false,
        val isAuto: Boolean = false,
    )

    /**
     * type is compared by name with DetectorType, so a type that spells neither constant matches
     * nothing.
     */
    class Detector {
        var id: String = ""
        var type: String = ""
        var isActivated: Boolean = false
        var displayName: String = ""
    }

    /** An archive (storage) that records a camera. */
    class StreamIdContainer : Serializable {
        var id: String = ""
        var storageId: String = ""
        var storageDisplayName: String = ""
        var isDefault: Boolean = false
        var isEmbedded: Boolean = false
    }
}
