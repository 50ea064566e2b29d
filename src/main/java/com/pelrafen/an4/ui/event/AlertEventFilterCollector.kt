/*
 * Forwards to the wrapped collector only events that are AlertStateWS or Alert, so downstream sees
 * only non-null alert data.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateWS
import kotlinx.coroutines.flow.FlowCollector

class AlertEventFilterCollector(
    private val collector: FlowCollector<Event>
) : FlowCollector<Event?> {

    override suspend fun emit(value: Event?) {
        // Null events stop here and emit nothing.
        if (value == null) return

        if (value is AlertStateWS || value is Alert) {
            collector.emit(value)
        }
    }
}
