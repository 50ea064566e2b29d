/*
 * Wraps a downstream collector so it can take raw events: each event is converted to an alarm
 * event by its type and passed on, and an event that cannot be converted is dropped.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.an4.utils.periodic_updater.toAlarmEvent
import com.pelrafen.api.common.Client
import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.intellect.IntellectEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AlarmEventCollector(
    private val collector: FlowCollector<AlarmEvent>,
    private val client: Client,
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        when {
            value is AxxonNextDetectorEvent -> value.toAlarmEvent()
            // Intellect events are converted only when the client is an IntellectClient, because
            // the conversion needs that client; otherwise they yield null and are skipped.
            client is IntellectClient && value is IntellectEvent -> value.toAlarmEvent(client)
            else -> null
        }?.let {
            collector.emit(it)
        }
    }
}
