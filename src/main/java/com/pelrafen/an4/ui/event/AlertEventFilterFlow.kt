package com.pelrafen.an4.ui.event

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Skip events that are not alerts or alert states.
 */
class AlertEventFilterFlow(
    private val upstream: Flow<Event?>
) : Flow<Event> {

    /**
     * Filtering happens per collection by wrapping the downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<Event>) {
        upstream.collect(AlertEventFilterCollector(collector))
    }
}
