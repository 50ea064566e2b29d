/*
 * Implements Events over an Intellect client. detectors fetches a page of history through the
 * events service, with times sent as IntellectDateTime and a non-null detectorId taking the place
 * of videoSourceId. It then converts each result with client.toAlarmEvent.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.websockets.ChannelEvents
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.AutoEvent
import com.pelrafen.model.Event
import com.pelrafen.model.intellect.IntellectDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** The events of an Intellect server: its history, its events websocket, and the Auto module's live plates. */
class IntellectEvents(private val client: IntellectClient) : ClientApi.Events {

    /** videoSourceId and eventType narrow the events to an object (or the camera it belongs to) and a type; empty: all. */
    override suspend fun detectors(
        beginTime: Long, endTime: Long, offset: Int, count: Int,
        videoSourceId: String, eventType: String, detectorId: String?,
    ): List<AlarmEvent> =
        client.intellectEventsApi.events(IntellectDateTime(beginTime), IntellectDateTime(endTime), offset, count,
            detectorId ?: videoSourceId, eventType).map { client.toAlarmEvent(it) }

    /**
     * Returns the client's own channel, so every caller shares that one channel.
     */
    override fun eventsChannel(): ChannelEvents = client.channelEvents

    /**
     * A cold flow: eventsFlowBody runs anew for each collector, and its AutoEvent values are
     * passed on as Event.
     */
    override fun autoStream(): Flow<Event> = flow<AutoEvent> { eventsFlowBody() }
}
