/*
 * Relays raw byte messages to collectors through a shared flow that keeps no replay. `received`
 * pushes each message in, and `listen` checks the session before it returns a read-only view.
 */
package com.pelrafen.api.util.websockets

import com.pelrafen.api.common.ClientApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.HttpUrl

class WSChannelBytes(url: HttpUrl, path: String, mediaUrl: ClientApi.MediaUrl, authHeader: String)
    : WSChannelBase(url, path, mediaUrl, authHeader), ChannelBytes {

    /**
     * The one spare buffer slot lets `emit` go on without waiting for a single slow collector.
     * With no collectors, emitted bytes are discarded.
     */
    private val sharedFlow = MutableSharedFlow<ByteArray>(
        replay = 0,
        extraBufferCapacity = 1)

    /**
     * `withHistory` is ignored here, so both modes return the same live-only flow.
     */
    override fun listen(withHistory: Boolean): Flow<ByteArray> {
        checkSession()
        return sharedFlow.asSharedFlow()
    }

    override suspend fun received(bytes: ByteArray) {
        sharedFlow.emit(bytes)
    }
}
