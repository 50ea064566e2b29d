/*
 * Each upstream emission triggers a refresh of the model's events source; the received value
 * itself is ignored.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.FlowCollector

class RefreshMapCollector(
    private val collector: FlowCollector<List<AlarmEvent>>,
    private val model: DetectorsModel
) : FlowCollector<DetectorsSource> {
    override suspend fun emit(value: DetectorsSource) {
        val events = model.eventsSource?.refresh()

        // With no events source, an empty list is emitted.
        collector.emit(events.orEmpty())
    }
}
