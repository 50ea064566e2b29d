/*
 * Turns an untyped source flow into a Flow of Client, sending every value through
 * LoadIntervalsClientCollector for its cast and archive-source check.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadIntervalsClientFlow(
    private val source: Flow<Any?>,
    private val archiveSourceId: String
) : Flow<Client> {
    override suspend fun collect(collector: FlowCollector<Client>) {
        source.collect(LoadIntervalsClientCollector(collector, archiveSourceId))
    }
}
