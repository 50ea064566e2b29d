/*
 * Passes on only the alarm events whose dateUtc falls inside the model's current filter interval.
 * Upstream calls emit once per event, and matching events reach the wrapped collector in the same
 * order.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.FlowCollector

class SubscribeEventsIntervalFilterCollector(
    private val collector: FlowCollector<AlarmEvent>,
    private val model: DetectorsModel
) : FlowCollector<AlarmEvent> {
    /**
     * The interval is rebuilt for every event, so a changed filterInterval applies without
     * resubscribing.
     */
    override suspend fun emit(value: AlarmEvent) {
        // only events within the filter's time range, widened by one second
        if (model.filterInterval.timeInterval().extended(1000L).contains(value.dateUtc)) {
            collector.emit(value)
        }
    }
}
