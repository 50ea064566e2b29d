/*
 * Presents a raw event flow as a flow of alarm events. Each collect runs the upstream with the
 * downstream collector wrapped, so every event is converted on the way and unconvertible ones are
 * dropped.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedAlarmEventsFlow(
    private val upstream: Flow<Event>,
    private val client: Client,
) : Flow<AlarmEvent> {
    override suspend fun collect(collector: FlowCollector<AlarmEvent>) {
        upstream.collect(
            AlarmEventCollector(
                collector = collector,
                client = client,
            )
        )
    }
}
