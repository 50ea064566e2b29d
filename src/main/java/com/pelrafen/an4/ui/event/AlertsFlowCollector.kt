/*
 * Unwraps each emitted client into its alerts and passes them downstream; a client whose alerts
 * are null throws, which ends collection of the source.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ClientApi

import kotlinx.coroutines.flow.FlowCollector

class AlertsFlowCollector<T>(private val collector: FlowCollector<ClientApi.Alerts>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val alerts = (value as Client).alerts() ?: throw RuntimeException()
        collector.emit(alerts)
    }
}
