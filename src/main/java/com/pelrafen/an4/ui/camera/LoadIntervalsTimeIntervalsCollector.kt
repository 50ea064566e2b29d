/*
 * For each client it receives, asks that client's archive for one source's time intervals over the
 * loading interval and storage, and emits the resulting list downstream.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList

import kotlinx.coroutines.flow.FlowCollector

internal class LoadIntervalsTimeIntervalsCollector(
    private val collector: FlowCollector<TimeIntervalList>,
    private val archiveSourceId: String,
    private val loadingInterval: TimeInterval?,
    private val model: CameraModel,
    private val archiveStorageId: String?
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A null client, loading interval or storage id ends collection with NullPointerException.
        val client = value as Client?
        val archive = client!!.archive()
        collector.emit(
            archive.intervals(
                archiveSourceId, loadingInterval!!,
                1000, model.loadableLevel.smaller(), archiveStorageId!!
            )
        )
    }
}
