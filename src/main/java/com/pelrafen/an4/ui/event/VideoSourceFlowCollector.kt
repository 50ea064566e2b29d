/*
 * Looks up the event's entity id in each client's configuration and emits the camera found; values
 * that are not clients fail the cast.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.FlowCollector

class VideoSourceFlowCollector<T>(
    private val collector: FlowCollector<Camera>,
    private val event: AlarmEvent,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val camera = (value as Client).configuration().cameraById(event.entityId)
        collector.emit(camera)
    }

}
