/*
 * Alert models. Alert and AlertStateWS both implement Event: their camera id goes through
 * StringUtils.trimHosts and their time through AxxonNextDateTime. Each hands out an AlertState
 * copy stamped with its own alert id. AlertState holds the review state, the severity and the
 * priority.
 */
package com.pelrafen.model.axxonnext.alerts

import com.google.gson.annotations.SerializedName
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Bounds
import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import java.io.Serializable

/** The review state of an alert; State and Severity keep the order of EState and ESeverity. */
enum class State {
    none, reaction, processing, closed;

    /**
     * Only closed counts; reaction and processing are still open.
     */
    fun isClosed() = this == closed
}

/**
 * false_ is written and read as "false" through Gson's SerializedName.
 */
enum class Severity { unclassified, alarm, warning, @SerializedName("false") false_ }

/** Higher comes later. */
enum class Priority { none, low, medium, high }

/**
 * All properties are var, and data gives copy(), which Alert and AlertStateWS use to set alertId.
 */
data class AlertState(
    var alertId: String = "",
    var name: String = "",
    var state: State = State.none,
    var message: String = "",
    var reviewer: String = "",
    var severity: Severity = Severity.unclassified,
    var priority: Priority = Priority.none,
) : Serializable {
    /**
     * Computed on each read, so it follows later changes to state.
     */
    val isClosed get() = state.isClosed()

    fun id() = alertId
}

/** An active alert, from the alert calls and the events websocket. */
class Alert(
    private val id: String = "",
    private val cameraAp: String = "",
    private val raisedAt: String = "",
    private val reason: String = "",
    private val alertState: AlertState = AlertState(),
    private val rectangles: List<AxxonNextDetectorEvent.Rectangle> = emptyList(),
) : Event {
    /**
     * The server's alert id, which is also what state() puts into the copy.
     */
    override fun id() = id
    override fun cameraId() = StringUtils.trimHosts(cameraAp)
    override fun description() = reason
    /**
     * Every alert reports the fixed type "alert", unlike detector events, whose type comes from
     * the server.
     */
    override fun getType() = "alert"
    override fun time() = AxxonNextDateTime(raisedAt).dateUtc
    /**
     * Returns a copy whose alertId is this alert's id, whatever the nested value held; alertState
     * itself stays unchanged.
     */
    fun state() = alertState.copy(alertId = id)
    /**
     * The rectangles are handed to an AlarmEvent and its bounds are read back, so the conversion
     * follows AlarmEvent.
     */
    fun bounds(): List<Bounds> = AlarmEvent().apply { setRectangles(rectangles) }.bounds
}

/** A change of an alert's review state, from the events websocket. */
class AlertStateWS(
    private val alertId: String = "",
    private val cameraAp: String = "",
    private val timestamp: String = "",
    private val alertState: AlertState = AlertState(),
) : Event {
    override fun id() = alertId
    override fun cameraId() = StringUtils.trimHosts(cameraAp)
    /**
     * The description is the state's enum name, e.g. "processing".
     */
    override fun description() = alertState.state.name
    override fun getType() = "alertState"
    override fun time() = AxxonNextDateTime(timestamp).dateUtc
    /**
     * Like Alert.state(), it stamps the copy with the id carried beside the nested state.
     */
    fun toAlertState() = alertState.copy(alertId = alertId)
}
