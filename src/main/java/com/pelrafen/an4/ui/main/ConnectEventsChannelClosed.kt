/*
 * Logs a warning that media events closed; the collector and the throwable are both left unused.
 */
package com.pelrafen.an4.ui.main

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal suspend fun connectEventsChannelClosed(
    collector: FlowCollector<Unit>,
    e: Throwable
) {
    Timber.w("Media events closed")
}
