/*
 * Completes the model's alert for each Alerts client received and emits the Boolean from
 * completeAlert. The request body combines the given message and severity with the reviewer and
 * state already on the event.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.axxonnext.alerts.AlertStateRest
import com.pelrafen.model.axxonnext.alerts.EReviewerType
import com.pelrafen.model.axxonnext.alerts.ESeverity
import com.pelrafen.model.axxonnext.alerts.EState
import com.pelrafen.model.axxonnext.alerts.Severity
import kotlinx.coroutines.flow.FlowCollector

public class CompleteAlertCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val model: EventItemModel,
    private val message: String,
    private val severity: Severity
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(
            (value as ClientApi.Alerts).completeAlert(
                model.event.entityId, model.event.alertId, AlertStateRest().apply {
                    message = this@CompleteAlertCollector.message
                    name = ""
                    reviewer = model.event.alertState.reviewer
                    // The reviewer type is always RT_USER, whatever the stored reviewer is.
                    reviewerType = EReviewerType.RT_USER
                    // Severity maps to ESeverity by ordinal, so both enums must list constants in
                    // the same order; the third Severity becomes the third ESeverity.
                    severity = ESeverity.values()[this@CompleteAlertCollector.severity.ordinal]
                    // The current alert state maps to EState by the same ordinal rule.
                    state = EState.values()[model.event.alertState.state.ordinal]
                })
        )
    }
}
