/*
 * Collecting this flow collects the Client source through CheckAlertInProcessingCollector, so each
 * Client becomes one emitted username string.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CheckAlertInProcessingFlow(
    private val source: Flow<Client>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(CheckAlertInProcessingCollector(collector))
    }
}
