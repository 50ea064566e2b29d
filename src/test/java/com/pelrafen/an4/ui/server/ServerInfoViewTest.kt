/*
 * Stores a server that points at a running StubServer, shows its info screen and then its hosts
 * screen, and waits for the expected texts to appear. The stub starts when the test instance is
 * built and stops in the @After method, which also ends whatever screen Screens is showing.
 */
package com.pelrafen.an4.ui.server

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.ServerKind
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ServerInfoViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val stub = StubServer().start()

    @After
    fun stop() {
        // This also closes the screen when the test fails before reaching its own Screens.end
        // call.
        Screens.end()
        stub.stop()
    }

    @Test
    fun `shows the server's version, its cameras and their states, and its hosts`() {
        val id = App.component.db().servers().put(Prefs.SERVER("s", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
        Screens.show { ServerInfoView(id) }
        // four enabled cameras, one with a location, all online
        listOf("4.6.8.0", "Cameras: 4, on the map: 2", "Connected: 4, disconnected: 0").forEach { text ->
            rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        }
        // The info screen is ended before the hosts screen is shown, so only one screen is up at a
        // time.
        Screens.end()
        Screens.show { HostsView(id) }
        // The hosts screen counts as loaded once any text containing "Network:" appears, and only
        // then is Server1 checked.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("Network:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Server1").assertExists()
    }
}
