/*
 * Maps a flow of clients to their events channels. Collecting it collects the upstream through
 * CountEventsChannelItemsCollector, which emits each client's non-null channel and skips clients
 * that have none.
 */
package com.pelrafen.an4.ui.main

import com.pelrafen.api.common.Client
import com.pelrafen.api.util.websockets.ChannelEvents
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountEventsChannelItemsFlow(
    private val upstream: Flow<@JvmSuppressWildcards Client>
) : Flow<ChannelEvents> {
    override suspend fun collect(collector: FlowCollector<ChannelEvents>) {
        upstream.collect(CountEventsChannelItemsCollector(collector))
    }
}
