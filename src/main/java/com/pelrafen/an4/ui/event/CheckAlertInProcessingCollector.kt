/*
 * Maps each upstream Client to its server's username and emits that string downstream.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import kotlinx.coroutines.flow.FlowCollector

public class CheckAlertInProcessingCollector<T>(
    private val downstream: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a Client throws at this cast.
        downstream.emit((value as Client).server.username)
    }
}
