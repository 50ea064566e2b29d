/*
 * Base for event channels that holds a Gson set to skip superclass fields when reading and
 * writing, plus two public event flows for emitting code. `listen` checks the session first, then
 * returns a read-only view of either the live-only flow or the replaying one.
 */
package com.pelrafen.api.util.websockets

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.SuperclassExclusionStrategy
import com.pelrafen.model.Event
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.HttpUrl

abstract class WSChannelEventsBase(url: HttpUrl, path: String, mediaUrl: ClientApi.MediaUrl, authHeader: String)
    : WSChannelBase(url, path, mediaUrl, authHeader), ChannelEvents {

    val gson: Gson = GsonBuilder()
        .addDeserializationExclusionStrategy(SuperclassExclusionStrategy())
        .addSerializationExclusionStrategy(SuperclassExclusionStrategy())
        .create()

    /**
     * No replay and one spare slot, so a collector sees only events emitted after it starts.
     */
    val sharedFlow = MutableSharedFlow<Event>(0, 1)
    /**
     * Each new collector first gets up to 265 earlier events. When the buffer is full, the oldest
     * event is dropped instead of suspending the emitter.
     */
    val sharedFlowWithHistory = MutableSharedFlow<Event>(265, 1, BufferOverflow.DROP_OLDEST)

    override fun listen(withHistory: Boolean): Flow<Event> {
        checkSession()
        return if (withHistory) sharedFlowWithHistory.asSharedFlow() else sharedFlow.asSharedFlow()
    }
}
