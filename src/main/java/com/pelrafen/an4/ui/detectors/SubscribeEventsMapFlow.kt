/*
 * Wraps an upstream alarm-event flow so each event gets type and camera names from
 * SubscribeEventsMapCollector; nothing runs until collect is called.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SubscribeEventsMapFlow(
    private val upstream: Flow<AlarmEvent>,
    private val model: DetectorsModel,
    private val client: Client
) : Flow<AlarmEvent> {
    override suspend fun collect(collector: FlowCollector<AlarmEvent>) {
        upstream.collect(SubscribeEventsMapCollector(collector, model, client))
    }
}
