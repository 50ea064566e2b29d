/*
 * Logs the given throwable at error level with an open-events-channel message and emits nothing.
 */
package com.pelrafen.an4.ui.main

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal suspend fun connectEventsChannelError(
    collector: FlowCollector<Unit>,
    e: Throwable
) {
    Timber.e(e, "error open events channel")
}
