/*
 * Treats each upstream value as a Client, asks its archive for the depth of sourceId in storageId
 * and emits that interval downstream; storageId must be non-null by then, or !! throws.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client
import com.pelrafen.model.archive.TimeInterval
import kotlinx.coroutines.flow.FlowCollector

class ArchiveDepthCollector<T>(
    private val collector: FlowCollector<TimeInterval>,
    private val sourceId: String,
    private val storageId: String?,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val interval = (value as Client).archive().depth(sourceId, storageId!!)
        collector.emit(interval)
    }
}
