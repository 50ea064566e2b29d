/*
 * Passes events to the wrapped collector only while the DetectorsModel's initialLoad is false; the
 * flag is read for each event, so events flow again as soon as the load ends.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes the model rather than a flag value, so it sees initialLoad as it changes.
 */
class SubscribeEventsInitialLoadFilterCollector(
    private val collector: FlowCollector<Event>,
    private val model: DetectorsModel
) : FlowCollector<Event> {
    /**
     * Events that arrive while initialLoad is true are dropped, not buffered.
     */
    override suspend fun emit(value: Event) {
        // while initial load is in process, filter subscribe events
        if (!model.initialLoad)
            // Forwarding suspends until the downstream collector has taken the event.
            collector.emit(value)
    }
}
