/*
 * header is a getter, so each access reads client.apiServiceFactory.authHeader again instead of
 * keeping a copy.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi

/** Media requests carry the same Authorization as the client's services. */
class IntellectAuth(private val client: IntellectClient) : ClientApi.Auth {
    override val header: String get() = client.apiServiceFactory.authHeader
}
