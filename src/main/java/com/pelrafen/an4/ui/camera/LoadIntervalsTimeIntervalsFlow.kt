/*
 * Maps a flow of clients to a flow of interval lists. Collecting it collects the source and hands
 * each client to LoadIntervalsTimeIntervalsCollector, which queries the archive. Nothing is
 * fetched until collection starts, and each new collection repeats the queries.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadIntervalsTimeIntervalsFlow(
    private val source: Flow<Client?>,
    private val archiveSourceId: String,
    private val loadingInterval: TimeInterval?,
    private val model: CameraModel,
    private val archiveStorageId: String?
) : Flow<TimeIntervalList> {
    override suspend fun collect(collector: FlowCollector<TimeIntervalList>) {
        source.collect(
            LoadIntervalsTimeIntervalsCollector(
                collector, archiveSourceId, loadingInterval,
                model, archiveStorageId
            )
        )
    }
}
