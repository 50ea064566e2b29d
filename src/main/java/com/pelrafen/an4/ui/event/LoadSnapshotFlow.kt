/*
 * Adapts a client flow into a flow of nullable bitmaps for one alarm event, delegating each client
 * to LoadSnapshotCollector.
 */
package com.pelrafen.an4.ui.event

import android.graphics.Bitmap

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LoadSnapshotFlow(
    private val flow: Flow<Client>,
    private val event: AlarmEvent,
) : Flow<Bitmap?> {
    /**
     * Each collect call collects the upstream client flow again, with a new LoadSnapshotCollector
     * wrapping the downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<Bitmap?>) =
        flow.collect(collector = LoadSnapshotCollector(collector = collector, event = event))
}
