/*
 * Camera state events. StateEvent supplies every Event method from an access point and a
 * timestamp, and subclasses add an online or a recording state. getType returns the subclass's
 * simple name, so each kind reports its own type.
 */
package com.pelrafen.model.axxonnext.state_events

import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.OnlineState

/** A change of a camera's state, sent by the server. */
abstract class StateEvent(private val cameraAp: String = "", private val timestamp: String = "") : Event {
    /**
     * CameraListUpdate passes no arguments, so its id is just "@".
     */
    override fun id() = "$cameraAp@$timestamp"
    override fun cameraId() = StringUtils.trimHosts(cameraAp)
    override fun description() = ""
    /**
     * E.g. "DeviceStateEvent" or "CameraRecordState".
     */
    override fun getType(): String = javaClass.simpleName
    /**
     * An empty timestamp gives 0 instead of being parsed; CameraListUpdate always has one.
     */
    override fun time() = if (timestamp.isEmpty()) 0L else AxxonNextDateTime(timestamp).dateUtc
}

/** The server's camera list has changed. */
class CameraListUpdate : StateEvent()

class DeviceStateEvent(cameraAp: String = "", timestamp: String = "", private val state: OnlineState = OnlineState.Undefined) :
    StateEvent(cameraAp, timestamp) {
    fun state() = state
}

/**
 * The state defaults to gray when none is given.
 */
class CameraRecordState(cameraAp: String = "", timestamp: String = "", private val state: State = State.gray) :
    StateEvent(cameraAp, timestamp) {
    fun state() = state

    /** gray: not recording. */
    enum class State { gray, green, red }
}
