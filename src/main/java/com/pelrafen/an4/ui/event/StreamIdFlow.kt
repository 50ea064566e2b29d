/*
 * Maps a camera stream to the archive chosen for the alarm event, handing each camera to a
 * StreamIdFlowCollector that shares the model and event.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.CameraList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StreamIdFlow(
    private val source: Flow<Camera>,
    private val model: EventItemModel,
    private val event: AlarmEvent,
) : Flow<CameraList.StreamIdContainer> {
    override suspend fun collect(collector: FlowCollector<CameraList.StreamIdContainer>) {
        source.collect(StreamIdFlowCollector(collector, model, event))
    }
}
