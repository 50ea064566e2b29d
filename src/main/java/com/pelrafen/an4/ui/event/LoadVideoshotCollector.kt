/*
 * For each emitted client, emits a pair of that client and the camera its configuration returns
 * for the event's entity id.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.FlowCollector

internal class LoadVideoshotCollector(
    private val collector: FlowCollector<@JvmSuppressWildcards Pair<Client, Camera?>>,
    private val event: AlarmEvent,
) : FlowCollector<Client> {
    /**
     * The camera half of the pair is nullable, so downstream code must handle a camera the
     * configuration did not find.
     */
    override suspend fun emit(value: Client) =
        collector.emit(Pair(value, value.configuration().cameraById(event.entityId)))
}
