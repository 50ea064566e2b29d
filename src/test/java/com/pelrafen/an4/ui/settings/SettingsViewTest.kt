/*
 * Opens the settings from their root destination and moves to the interface page. It then checks
 * that toggling a switch and pressing the theme stepper write straight into the app's Prefs. The
 * theme change must also reach the theme holder's flow, so the test reads that flow's first value
 * afterwards.
 */
package com.pelrafen.an4.ui.settings

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.ui.utils.NavTarget
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun end() = Screens.end()

    @Test
    fun `a page opened from the root keeps its changes in prefs, the theme reaching the theme holder`() {
        val prefs = App.component.prefs()
        Screens.show { SettingsView(NavTarget.SettingsScreen().startDestination) }
        rule.onNodeWithText("Video").assertExists()
        rule.onNodeWithText("Interface").performClick()

        // The current value is read first, so the assertion holds whichever way the flag starts.
        val shown = prefs.showCamerasId
        rule.onNodeWithText("Show camera numbers").performClick()
        assertEquals(!shown, prefs.showCamerasId)

        // the theme regulator's "+"
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("System")), useUnmergedTree = true)[1].performClick()
        rule.onNodeWithText("Light").assertExists()
        assertEquals(1, prefs.themeIndex)
        // first() takes the first value the flow gives, and that value must already be the new
        // index.
        assertEquals(1, runBlocking { App.component.themeHolder().flow.first() })
    }
}
