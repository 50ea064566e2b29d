/*
 * For each camera emitted upstream, picks the archive to use for the alarm event and emits it as
 * the stream id container.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.CameraList

import kotlinx.coroutines.flow.FlowCollector

class StreamIdFlowCollector<T>(
    private val collector: FlowCollector<CameraList.StreamIdContainer>,
    private val model: EventItemModel,
    private val event: AlarmEvent,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val camera = value as Camera
        // The feature entry keyed by the event's server and entity ids supplies the preferred
        // storage id.
        val analyticsModel = model.features.get(event.serverId, event.entityId)
        // Preferred archive: configured storage, then default, then non-embedded, then any
        val archive = camera.archives.firstOrNull { it.storageId == analyticsModel.storageId }
            ?: camera.archives.firstOrNull { it.isDefault }
            ?: camera.archives.firstOrNull { !it.isEmbedded }
            ?: camera.archives.firstOrNull()
            ?: throw RuntimeException("Archive not found")

        // With no storage match, a camera holding an embedded default archive and an external one
        // yields the embedded default; no archives throws.
        collector.emit(archive)
    }

}
