/*
 * Forwards only events whose id() equals the model's alertState id, so events for any other alert
 * are dropped.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.FlowCollector

class AlertIdFilterCollector(
    private val collector: FlowCollector<Event>,
    private val model: EventItemModel
) : FlowCollector<Event> {

    override suspend fun emit(value: Event) {
        if (value.id() == model.event.alertState.id()) {
            collector.emit(value)
        }
    }
}
