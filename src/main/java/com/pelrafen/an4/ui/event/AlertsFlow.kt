/*
 * Turns a stream of clients into a stream of their alert objects by collecting the source through
 * an AlertsFlowCollector.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ClientApi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AlertsFlow(private val source: Flow<Client>) : Flow<ClientApi.Alerts> {
    override suspend fun collect(collector: FlowCollector<ClientApi.Alerts>) {
        source.collect(AlertsFlowCollector(collector))
    }

}
