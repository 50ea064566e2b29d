/*
 * Wraps a Client flow so each collection maps clients through GotoButtonsMapCollector, yielding
 * client-and-camera pairs for the model's event.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GotoButtonsMapFlow(
    private val upstream: Flow<Client>,
    private val model: EventItemModel
) : Flow<Pair<Client, Camera?>> {

    override suspend fun collect(collector: FlowCollector<Pair<Client, Camera?>>) {
        // Upstream runs in the collecting coroutine.
        upstream.collect(GotoButtonsMapCollector(collector, model))
    }
}
