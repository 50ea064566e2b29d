/*
 * Builds one client per builder up front, then asks each for its version in order and stops at the
 * first match.
 */
package com.pelrafen.an4.utils.network

import com.pelrafen.api.common.IClientBuilder
import kotlinx.coroutines.runBlocking

/**
 * Builds the client of whichever server kind answers at the address: the first of builders whose client gets the
 * server's version, or is refused the login (the right kind, a wrong password); else the first one's. build blocks
 * while it asks: call it off the main thread.
 */
class ProbingClientBuilder(private vararg val builders: IClientBuilder) : IClientBuilder {
    override fun build(host: String, port: Long, username: String, password: String, isHttps: Boolean): IClientBuilder.DirectClient {
        val clients = builders.map { it.build(host, port, username, password, isHttps) }
        return runBlocking {
            // Success or an AxxonClientException counts as a match; any other error moves on to
            // the next builder. If none matches, the first client is returned.
            clients.firstOrNull { client ->
                runCatching { client.requestVersion() }.exceptionOrNull().let { it == null || it is IClientBuilder.AxxonClientException }
            }
        } ?: clients.first()
    }
}
