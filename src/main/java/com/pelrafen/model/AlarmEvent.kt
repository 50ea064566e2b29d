/*
 * Java-serializable alarm record with loose equality: two alarms match when time and alert state
 * agree, and their ids and entity ids either agree or are unset on one side. `setRectangles` turns
 * text rectangles into checked `Bounds`. `toString` renders the time through a date-time helper.
 */
package com.pelrafen.model

import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.axxonnext.alerts.AlertState
import java.io.Serializable
import java.util.Objects

open class AlarmEvent : Serializable {
    /**
     * -1 marks an unassigned id, and `equals` skips the id comparison whenever either side holds
     * it.
     */
    var _id: Long = -1
    @JvmField
    var alertId: String = ""
    @JvmField
    var serverId: Long = -1
    @JvmField
    var dateUtc: Long = 0
    @JvmField
    var entityId: String = ""
    @JvmField
    var entityName: String = ""
    @JvmField
    var sourceId: String = ""
    @JvmField
    var description: String? = ""
    @JvmField
    var detector: String? = ""
    @JvmField
    var typeName: String = ""
    @JvmField
    var type: String = ""
    @JvmField
    var duration: Long = 0
    @JvmField
    var alertState: AlertState = AlertState()

    open var bounds: List<Bounds> = emptyList()

    @JvmField
    var listedInfo: AxxonNextDetectorEvent.ListedInfo? = null
    @JvmField
    var faceInfo: AxxonNextDetectorEvent.FaceInfo? = null

    @JvmField
    var timeOfReview: Long = 0

    /**
     * An unset id or an empty entity id acts as a wildcard. Example: same `dateUtc` and alert
     * state, ids 5 and -1, entity ids "cam1" and "" compare equal, while ids 5 and 6 do not.
     */
    override fun equals(other: Any?): Boolean {
        if(other == null) return false
        if(other is AlarmEvent) {
            if (!(other.dateUtc == this.dateUtc))
                return false
            if(other._id != -1L && this._id != -1L && other._id != this._id)
                return false
            if(!(other.entityId.isEmpty() || entityId.isEmpty() || other.entityId == entityId))
                return false
            return other.alertState == alertState
        }
        return false
    }

    /**
     * Hashes only the fields that equals always compares, so equal events hash alike.
     */
    override fun hashCode(): Int {
        return Objects.hash(dateUtc, alertState)
    }

    /**
     * Accepts a comma or a dot as the decimal mark, so "0,25" becomes 0.25f. Rectangles with any
     * edge at or below zero are then dropped. A value that is still not a number makes `toFloat`
     * throw `NumberFormatException` and leaves `bounds` unchanged.
     */
    fun setRectangles(rectangles: List<AxxonNextDetectorEvent.Rectangle>) {
        bounds = rectangles
            .map {
                Bounds().apply {
                    this.left = it.left.replace(",", ".").toFloat()
                    this.top = it.top.replace(",", ".").toFloat()
                    this.right = it.right.replace(",", ".").toFloat()
                    this.bottom = it.bottom.replace(",", ".").toFloat()
                }
            }
            .filter {
                it.validate()
            }
    }

    override fun toString(): String {
        val date = AxxonNextDateTime.from(dateUtc)
        return "AlarmEvent{" +
                "dateUtc=" + date +
                ", entityName='" + entityName +
                "', entityId='" + entityId +
                "', sourceId='" + sourceId +
                "', alarmId='" + alertId +
                "', alertState='" + alertState +
                "'}"
    }
}
