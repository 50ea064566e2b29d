/*
 * Handles a failure of the alarm events stream by logging the throwable and emitting nothing to
 * the collector.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal class LogEventsStreamError {
    suspend operator fun invoke(collector: FlowCollector<AlarmEvent>, e: Throwable) {
        Timber.e(e, "error events stream")
    }
}
