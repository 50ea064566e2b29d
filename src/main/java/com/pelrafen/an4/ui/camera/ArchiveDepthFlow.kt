/*
 * Maps a flow of clients to archive depth intervals: each collect call collects source through an
 * ArchiveDepthCollector that wraps the downstream collector, so every emitted client yields one
 * depth query and one interval.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client
import com.pelrafen.model.archive.TimeInterval
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArchiveDepthFlow(
    private val source: Flow<Client>,
    private val sourceId: String,
    private val storageId: String?,
) : Flow<TimeInterval> {
    override suspend fun collect(collector: FlowCollector<TimeInterval>) {
        source.collect(
            ArchiveDepthCollector(
                collector = collector,
                sourceId = sourceId,
                storageId = storageId,
            )
        )
    }
}
