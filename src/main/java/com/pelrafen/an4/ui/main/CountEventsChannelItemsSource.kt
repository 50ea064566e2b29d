package com.pelrafen.an4.ui.main

import com.pelrafen.api.common.Client
import kotlinx.coroutines.flow.FlowCollector

// Emits the single client the events channel is taken from
internal suspend fun countEventsChannelItemsSource(
    collector: FlowCollector<Client>,
    client: Client
) {
    // Downstream receives exactly one client each time this runs.
    collector.emit(client)
}
