/*
 * Resolves the camera for the alarm event from each client in the source, collecting through a
 * VideoSourceFlowCollector that emits one camera per client.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VideoSourceFlow(
    private val source: Flow<Client>,
    private val event: AlarmEvent,
) : Flow<Camera> {
    override suspend fun collect(collector: FlowCollector<Camera>) {
        source.collect(VideoSourceFlowCollector(collector, event))
    }

}
