/*
 * Event read from a camera, with plate text, confidence and direction held as plain fields. The
 * `Event` methods derive camera id, description and time from those fields, and `toString` also
 * serves as the id.
 */
package com.pelrafen.model

import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.intellect.IntellectDateTime

class AutoEvent: Event {
    var cameraId: String = "-1"
    var cameraName: String = ""
    var confidence: Int = 0
    var time: String = ""
    var direction: String = ""
    var plate: String = ""
    var plate_mask: String = ""
    var version: String = ""
    var imageBytes: ByteArray? = null

    override fun cameraId(): String {
        return StringUtils.trimHosts(cameraId)
    }

    override fun description(): String {
        return cameraName
    }

    override fun getType(): String {
        return ""
    }

    /**
     * The id is the `toString` text. Two events with equal camera id, confidence, time, direction,
     * plate, mask and version share an id, since `cameraName` and `imageBytes` are not part of it.
     */
    override fun id(): String {
        return toString()
    }

    override fun time(): Long {
        // Parses the `time` string again on every call.
        return IntellectDateTime(time).dateUtc
    }

    override fun toString(): String {
        return "cameraId=" + cameraId + "," +
                "confidence=" + confidence + "," +
                "time=" + time + "," +
                "direction=" + direction + "," +
                "plate=" + plate + "," +
                "plate_mask=" + plate_mask + "," +
                "version=" + version
    }
}
