/*
 * Maps a detector event from the server's JSON onto the app's Event interface. The id joins origin
 * and timestamp, the camera id is source passed through StringUtils.trimHosts, and the time is the
 * timestamp parsed by AxxonNextDateTime. The nested rectangles, face and listed info hold the
 * detection's details.
 */
package com.pelrafen.model.axxonnext

import com.google.gson.annotations.SerializedName
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Event
import java.io.Serializable

/** A detector event, from the archive event calls and the events websocket. */
class AxxonNextDetectorEvent(
    val origin: String = "",
    val source: String = "",
    @SerializedName("type") private val eventType: String = "",
    private val timestamp: String = "",
    private val text: String = "",
    val duration: String? = null,
    val rectangles: List<Rectangle> = emptyList(),
    val faceInfo: FaceInfo? = null,
    val listedInfo: ListedInfo? = null,
    val detectorId: String? = null,
) : Event {
    /**
     * Two events with the same origin and timestamp get the same id, e.g. "X@T".
     */
    override fun id() = "$origin@$timestamp"
    override fun cameraId() = StringUtils.trimHosts(source)
    override fun description() = text
    override fun getType() = eventType
    /**
     * An empty timestamp goes to AxxonNextDateTime as it is, whereas StateEvent.time maps an empty
     * one to 0.
     */
    override fun time() = AxxonNextDateTime(timestamp).dateUtc

    /** Edges as fractions of the frame; the text may use a decimal comma. */
    class Rectangle(val left: String = "0", val top: String = "0", val right: String = "0", val bottom: String = "0")

    /**
     * FaceInfo has no properties, so only whether it is null or present carries information.
     */
    class FaceInfo : Serializable

    class ListedInfo(val plate: String? = null) : Serializable
}
