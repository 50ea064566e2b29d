/*
 * Checks each value in a flow before passing it on as a Client, and fails collection when the
 * server needs an archive source id and none is given.
 */
package com.pelrafen.an4.ui.camera

import com.pelrafen.api.common.Client
import com.pelrafen.model.ServerKind

import kotlinx.coroutines.flow.FlowCollector

internal class LoadIntervalsClientCollector(
    private val collector: FlowCollector<Client>,
    private val archiveSourceId: String
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A value that is not a Client fails here with ClassCastException.
        val client = value as Client
        // Servers other than Intellect need an archive source id
        if (client.server.kind != ServerKind.Intellect && archiveSourceId.length <= 0) {
            throw RuntimeException()
        }
        collector.emit(client)
    }
}
