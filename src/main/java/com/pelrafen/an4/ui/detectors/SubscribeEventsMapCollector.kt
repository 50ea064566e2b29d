/*
 * Enriches each alarm event before passing it downstream, setting a display type name from the
 * model's smart-event containers and a camera name from the client configuration.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.AxxonNextEventType
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

class SubscribeEventsMapCollector(
    private val collector: FlowCollector<AlarmEvent>,
    private val model: DetectorsModel,
    private val client: Client
) : FlowCollector<AlarmEvent> {
    override suspend fun emit(value: AlarmEvent) {
        val type = AxxonNextEventType.entries.find { it.name == value.type }

        // An unknown type or no matching container keeps the raw type string.
        value.typeName = model.smartEventType?.containers
            ?.find { it.eventTypes.contains(type) }?.name ?: value.type

        // A failed camera lookup logs a warning and sets an empty name instead of dropping the
        // event.
        value.entityName = try {
            client.configuration().cameraById(value.entityId).name
        } catch (e: Exception) {
            Timber.w("unknown camera id: ${value.entityId}") // unknown entity
            ""
        }

        collector.emit(value)
    }
}
