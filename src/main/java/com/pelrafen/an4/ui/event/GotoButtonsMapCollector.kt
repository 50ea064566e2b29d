/*
 * Maps each Client to a pair of itself and the camera its configuration finds for the model
 * event's entityId, which may be null.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import kotlinx.coroutines.flow.FlowCollector

class GotoButtonsMapCollector(
    private val collector: FlowCollector<Pair<Client, Camera?>>,
    private val model: EventItemModel
) : FlowCollector<Client> {

    override suspend fun emit(client: Client) {
        collector.emit(
            client to client.configuration().cameraById(model.event.entityId)
        )
    }
}
