package com.pelrafen.an4.ui.main

import com.pelrafen.api.common.Client
import com.pelrafen.api.util.websockets.ChannelEvents
import kotlinx.coroutines.flow.FlowCollector

// Passes on the client's events channel, skipping clients without one
internal class CountEventsChannelItemsCollector<T>(
    private val collector: FlowCollector<ChannelEvents>
) : FlowCollector<T> {
    /**
     * Values must be Client, or the cast throws. A null eventsChannel emits nothing, so no item is
     * produced.
     */
    override suspend fun emit(value: T) {
        (value as Client).events().eventsChannel()?.also { countEventsChannelItemsEmit(it, collector) }
    }
}
