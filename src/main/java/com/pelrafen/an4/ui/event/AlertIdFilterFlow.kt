/*
 * Wraps an upstream event flow so that every collection runs through an AlertIdFilterCollector
 * that shares this model.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Skip events for other alerts.
 */
class AlertIdFilterFlow(
    private val upstream: Flow<Event>,
    private val model: EventItemModel
) : Flow<Event> {

    /**
     * Nothing runs until this flow is collected.
     */
    override suspend fun collect(collector: FlowCollector<Event>) {
        upstream.collect(AlertIdFilterCollector(collector, model))
    }
}
