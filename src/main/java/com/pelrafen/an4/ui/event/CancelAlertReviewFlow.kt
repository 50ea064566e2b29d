/*
 * Collecting this flow collects the Alerts source, and each source value causes one cancelAlert
 * call whose Boolean is emitted.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.ClientApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class CancelAlertReviewFlow(
    private val source: Flow<ClientApi.Alerts>,
    private val model: EventItemModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing runs until collect is called, and each collection collects the source again.
        source.collect(CancelAlertReviewCollector(collector, model))
    }
}
