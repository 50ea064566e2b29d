/*
 * A cold flow: each collect subscribes to the upstream alarm flow again and wraps the caller's
 * collector in a SubscribeEventsIntervalFilterCollector that reads the shared DetectorsModel.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeEventsIntervalFilterFlow(
    private val upstream: Flow<AlarmEvent>,
    private val model: DetectorsModel
) : Flow<AlarmEvent> {
    override suspend fun collect(collector: FlowCollector<AlarmEvent>) {
        // Events outside the current filter interval never reach the downstream collector.
        upstream.collect(SubscribeEventsIntervalFilterCollector(collector, model))
    }
}
