/*
 * Composes DebugView for the first camera of a StubServer registered as the current server, then
 * steps through ready, playing and stopped by clicking its controls. Each state is awaited through
 * a substring match on the status text, within 20 s.
 */
package com.pelrafen.an4.ui.debug

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrafen.an4.App
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.ServerKind
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Started when the test class is instantiated and stopped after each test.
     */
    private val stub = StubServer().start()

    @After
    fun stop() = stub.stop()

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `plays the current server's first camera live, stops it, hides its data`() {
        // The server must be stored and made current before DebugView is composed, since the view
        // plays the current server's first camera.
        App.component.prefs().serverId =
            App.component.db().servers().put(Prefs.SERVER("s", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { DebugView() }
        waitForText("Status: ready")
        rule.onNodeWithText("Entrance", substring = true).assertExists()
        rule.onNodeWithText(">").performClick()
        waitForText("Status: playing")
        rule.onNodeWithText("||").performClick()
        waitForText("Status: stopped")
        rule.onNodeWithText("Show/Hide data").performClick()
        // Hiding the data removes every text containing "Entrance"; a 5 s wait is enough because
        // no network call is involved.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Entrance", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
