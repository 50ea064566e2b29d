/*
 * Wraps an event flow so that each collection routes its events through a
 * SubscribeEventsInitialLoadFilterCollector built from the downstream collector and the shared
 * DetectorsModel.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeEventsInitialLoadFilterFlow(
    private val upstream: Flow<Event>,
    private val model: DetectorsModel
) : Flow<Event> {
    override suspend fun collect(collector: FlowCollector<Event>) {
        // initialLoad is read for each event, so filtering stops as soon as it clears.
        upstream.collect(SubscribeEventsInitialLoadFilterCollector(collector, model))
    }
}
