/*
 * Tests the app's client provider against two running StubServer instances, one AxxonNext and one
 * Intellect. Each server is stored in the app database, and the provider gives a client for a
 * database id through a flow. The test checks the client's type, its connection and its
 * configuration, and that the same object comes back on a second request. The last flow is checked
 * to follow Prefs.serverId.
 */
package com.pelrafen.an4.utils.network

import com.pelrafen.an4.App
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.api.axxonnext.AxxonNextClient
import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.model.ServerKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer
import stubs.server.intellectServer

@RunWith(RobolectricTestRunner::class)
class ClientProviderTest {
    private val axxonNext = StubServer().start()
    private val intellect = intellectServer().start()

    @After
    fun stop() {
        axxonNext.stop()
        intellect.stop()
    }

    /**
     * Stores the server with the kind's name as its title and returns its new database id.
     */
    private fun store(stub: StubServer, kind: ServerKind) =
        App.component.db().servers().put(Prefs.SERVER(kind.name, "root", "root", "", 0, stub.url, kind))

    @Test
    fun `each stored server gets a connected client of its kind, kept, and last follows the current server`() = runBlocking {
        val provider = App.component.clientProvider
        val nextId = store(axxonNext, ServerKind.AxxonNext)
        val intellectId = store(intellect, ServerKind.Intellect)

        val client = provider[nextId].first()
        assertTrue(client is AxxonNextClient && client.isConnected)
        assertEquals(nextId, client.server.id)
        // The AxxonNext configuration's first camera name ends in "Entrance", while the Intellect
        // one reads "1. Gate".
        assertTrue(client.configuration().cameras().first().name.endsWith("Entrance"))
        // assertSame requires the provider to keep and return the same client rather than build a
        // new one.
        assertSame(client, provider.get(nextId).first())

        val other = provider[intellectId].first()
        assertTrue(other is IntellectClient)
        assertEquals("1. Gate", other.configuration().cameras().first().name)

        // Changing only the current server id must make last give the Intellect client.
        App.component.prefs().serverId = intellectId
        assertSame(other, provider.last.first())
    }

    /**
     * No server with id 12345 is stored, so first() on its flow must throw ConnectionError.
     */
    @Test(expected = ConnectionError::class)
    fun `an unknown server gives a connection error`() = runBlocking<Unit> {
        App.component.clientProvider[12345].first()
    }
}
