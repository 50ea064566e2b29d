/*
 * Wraps an upstream detectors-source flow so that collecting it yields one refreshed event list
 * per upstream emission, through RefreshMapCollector.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshMapFlow(
    private val upstream: Flow<DetectorsSource>,
    private val model: DetectorsModel
) : Flow<List<AlarmEvent>> {
    override suspend fun collect(collector: FlowCollector<List<AlarmEvent>>) {
        upstream.collect(RefreshMapCollector(collector, model))
    }
}
