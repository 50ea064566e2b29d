/*
 * Returns the event flow obtained by calling listen on the given events channel.
 */
package com.pelrafen.an4.ui.main

import com.pelrafen.api.util.websockets.ChannelEvents
import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow

internal suspend fun countEventsChannelItemsListen(
    events: ChannelEvents
): Flow<Event> = events.listen()
