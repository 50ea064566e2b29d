/*
 * Turns the client's event channel into a filtered Flow of AlarmEvent. Collection first calls the
 * listener's onWaiting, then converts detector and Intellect events. It drops events of any other
 * kind, and Intellect events when the client cannot convert them, then keeps only events that pass
 * both filters.
 */
package com.pelrafen.an4.utils.periodic_updater

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.intellect.IntellectEvent

class EventsUpdaterWS(val client: Client) : EventsReceiver<AlarmEvent> {

    override var listener: EventsReceiver.Listener<AlarmEvent>? = null

    /**
     * Not read by updates().
     */
    override var periodMs: Long = 0

    override var filterBySources: Collection<String> = emptySet()

    override var filterByTypes: Collection<String> = emptySet()

    /**
     * Filters are read per event, so changing them affects a stream already being collected; an
     * empty filter passes everything.
     */
    override fun updates(): Flow<AlarmEvent> {
        return client.events().eventsChannel()!!.listen()
            .onStart { listener?.onWaiting() }
            .mapNotNull {
                when (it) {
                    is AxxonNextDetectorEvent -> it.toAlarmEvent()
                    // Intellect events can only be converted by an Intellect client
                    is IntellectEvent -> if (client is IntellectClient) it.toAlarmEvent(client) else null
                    else -> null
                }
            }.filter { event ->
                filterBySources.isEmpty() || event.sourceId in filterBySources
            }.filter { event ->
                filterByTypes.isEmpty() || event.type in filterByTypes
            }
    }
}
