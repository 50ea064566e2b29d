/*
 * Turns a client flow into a flow of client and camera pairs for one alarm event by collecting it
 * through LoadVideoshotCollector. Each collect call collects the upstream client flow again.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadVideoshotFlow(
    private val flow: Flow<Client>,
    private val event: AlarmEvent,
) : Flow<Pair<Client, Camera?>> {
    override suspend fun collect(
        collector: FlowCollector<@JvmSuppressWildcards Pair<Client, Camera?>>,
    ) = flow.collect(collector = LoadVideoshotCollector(collector = collector, event = event))
}
