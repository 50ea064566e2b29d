package com.pelrafen.api.util.websockets

import com.pelrafen.model.Event
import kotlinx.coroutines.flow.Flow

/** A server's stream of events; withHistory replays what came before the listener. */
interface ChannelEvents {
    fun listen(withHistory: Boolean = false): Flow<Event>
    /** Failures of the connection; the next listen() connects again. */
    val errors: Flow<Throwable>
    fun close()
}

interface ChannelBytes {
    fun listen(withHistory: Boolean = false): Flow<ByteArray>
    val errors: Flow<Throwable>
    fun close()
}
