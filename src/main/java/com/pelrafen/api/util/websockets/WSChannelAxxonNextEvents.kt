package com.pelrafen.api.util.websockets

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateWS
import com.pelrafen.model.axxonnext.state_events.CameraListUpdate
import com.pelrafen.model.axxonnext.state_events.CameraRecordState
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import com.google.gson.JsonObject
import okhttp3.HttpUrl

/** The events websocket of an AxxonNext server: each message is {kind, event}, kind the simple name of the event's class. */
class WSChannelAxxonNextEvents(url: HttpUrl, path: String, mediaUrl: ClientApi.MediaUrl, authHeader: String) :
    WSChannelEventsBase(url, path, mediaUrl, authHeader) {

    private val kinds = listOf(Alert::class.java, AlertStateWS::class.java, AxxonNextDetectorEvent::class.java,
        CameraRecordState::class.java, DeviceStateEvent::class.java, CameraListUpdate::class.java).associateBy { it.simpleName }

    /** Messages of unknown kind or form are dropped. */
    override suspend fun received(bytes: ByteArray) {
        val event = try {
            val message = gson.fromJson(bytes.decodeToString(), JsonObject::class.java)
            gson.fromJson(message.get("event"), kinds[message.get("kind")?.asString] ?: return) as Event
        } catch (e: Exception) {
            System.err.println("unreadable event: ${bytes.decodeToString()}")
            return
        }
        sharedFlow.emit(event)
        sharedFlowWithHistory.emit(event)
    }
}
