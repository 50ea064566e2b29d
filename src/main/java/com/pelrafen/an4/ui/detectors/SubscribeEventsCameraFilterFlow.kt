/*
 * A Flow of alarm events that narrows the upstream events to the camera filtered in a
 * DetectorsModel, by collecting the upstream through a SubscribeEventsCameraFilterCollector.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect starts a fresh upstream collection with its own filter collector.
 */
class SubscribeEventsCameraFilterFlow(
    private val upstream: Flow<AlarmEvent>,
    private val model: DetectorsModel
) : Flow<AlarmEvent> {
    override suspend fun collect(collector: FlowCollector<AlarmEvent>) {
        // cameraId is read for each event rather than captured when collection starts.
        upstream.collect(SubscribeEventsCameraFilterCollector(collector, model))
    }
}
