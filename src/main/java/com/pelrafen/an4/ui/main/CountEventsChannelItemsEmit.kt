/*
 * Forwards one events channel to the collector unchanged, suspending until the collector has taken
 * it.
 */
package com.pelrafen.an4.ui.main

import com.pelrafen.api.util.websockets.ChannelEvents
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun countEventsChannelItemsEmit(value: ChannelEvents, collector: FlowCollector<ChannelEvents>) {
        collector.emit(value)
}
