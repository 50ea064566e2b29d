/*
 * Turns each Alerts client received from upstream into the Boolean result of cancelling the
 * model's alert.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.ClientApi
import kotlinx.coroutines.flow.FlowCollector

public class CancelAlertReviewCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val model: EventItemModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws if a value is not ClientApi.Alerts; the event's sourceId and alertId
        // select the alert.
        downstream.emit((value as ClientApi.Alerts).cancelAlert(model.event.sourceId, model.event.alertId))
    }
}
