/*
 * Asks the client's alerts API to begin the model's alert and emits its Boolean result.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<Boolean>.emitBeginAlertResult(
    client: Client,
    model: EventItemModel
) {
    // The !! throws NullPointerException when alerts() returns null.
    emit(value = client.alerts()!!.beginAlert(model.event.sourceId, model.event.alertId))
}
