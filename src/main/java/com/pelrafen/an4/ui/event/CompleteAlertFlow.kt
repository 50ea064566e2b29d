/*
 * This flow wraps the Alerts source: each collection runs the source and completes the alert once
 * per client, with message and severity fixed at construction.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.axxonnext.alerts.Severity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CompleteAlertFlow(
    private val source: Flow<ClientApi.Alerts>,
    private val model: EventItemModel,
    private val message: String,
    private val severity: Severity
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new collector is built for every collect call.
        source.collect(CompleteAlertCollector(collector, model, message, severity))
    }
}
