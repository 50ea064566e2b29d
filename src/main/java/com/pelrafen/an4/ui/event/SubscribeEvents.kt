package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal suspend fun subscribeEvents(client: Client): Flow<Event> {
    // Without an events channel, callers get a flow that completes at once.
    return client.events().eventsChannel()?.listen() ?: flow {
        // no events channel: an empty flow that emits nothing
    }
}
