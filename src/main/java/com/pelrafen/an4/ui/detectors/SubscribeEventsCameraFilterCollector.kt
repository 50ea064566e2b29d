/*
 * Passes a subscribed event downstream only when it belongs to the camera the DetectorsModel
 * filters on. The model's cameraId is read for each event, so a change of camera applies to the
 * next event without collecting again.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps the downstream collector; SubscribeEventsCameraFilterFlow makes one for each collection.
 */
class SubscribeEventsCameraFilterCollector(
    private val collector: FlowCollector<AlarmEvent>,
    private val model: DetectorsModel
) : FlowCollector<AlarmEvent> {
    /**
     * An empty cameraId turns this filter off; otherwise entityId must match exactly, case
     * included.
     */
    override suspend fun emit(value: AlarmEvent) {
        // camera not used for filter or camera equals event's camera
        if (model.cameraId.isEmpty() || value.entityId == model.cameraId) {
            // Forwarding suspends until the downstream collector has taken the event; dropped
            // events are gone, not kept.
            collector.emit(value)
        }
    }
}
