/*
 * Caches one Client per server id. A global mutex guards the map and a per-entry mutex guards
 * connecting, so two collectors never make or connect the same client at once. Each collection of
 * get finds or makes the client, connects it when needed, and emits it once. last reads
 * prefs.serverId at collection time, so a change of server shows on the next collection.
 */
package com.pelrafen.an4.utils.network

import com.pelrafen.an4.db.RoomDB
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.model.Server
import com.pelrafen.model.ServerKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The connected client of each stored server, made once by the maker of the server's kind and
 * kept. A failed connection is tried again on the next request.
 */
class ClientProvider(
    private val db: RoomDB,
    private val prefs: Prefs,
    private val makers: Map<ServerKind, (Server) -> Client>,
) {
    private class Entry(val client: Client, val lock: Mutex = Mutex())

    private val entries = mutableMapOf<Long, Entry>()
    private val lock = Mutex()

    /** The client of the stored server serverId, connected. */
    operator fun get(serverId: Long): Flow<Client> = flow {
        /**
         * make runs while the map lock is held. If it throws, nothing is stored and the next
         * request tries again.
         */
        val entry = lock.withLock { entries.getOrPut(serverId) { Entry(make(serverId)) } }
        /**
         * A failed connect throws out of the flow. The entry stays, so the next collection retries
         * on the same client.
         */
        entry.lock.withLock { if (!entry.client.isConnected) entry.client.connect(false) }
        emit(entry.client)
    }.flowOn(Dispatchers.IO)

    /** The client of the current server (prefs.serverId). */
    val last: Flow<Client> = flow { emitAll(get(prefs.serverId)) }

    private fun make(serverId: Long): Client {
        val server = db.servers().get(serverId)?.toServer() ?: throw ConnectionError(ConnectionError.Reason.HOST, "no server $serverId")
        val maker = makers[server.kind] ?: throw ConnectionError(ConnectionError.Reason.OTHER, "no client for ${server.kind}")
        return maker(server)
    }
}
