package com.pelrafen.an4.ui.event

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

// Logs errors for the entire events stream.

internal suspend fun FlowCollector<Event>.onEventsStreamError(e: Throwable) {
    // Logging only: the error is not rethrown and nothing is emitted.
    Timber.e(e, "error events stream")
}
