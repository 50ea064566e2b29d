/*
 * Renders AxxonTheme in a bare ComponentActivity and checks its colors and a few shared UI
 * components. Content is set directly on an activity built by Robolectric, and the empty compose
 * rule is used only to wait for idle and to find nodes. State changed from the test body through
 * mutableStateOf recomposes the content. The composable lambdas copy theme values into local
 * variables that the assertions then read.
 */
package com.pelrafen.an4.ui.utils.theme

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AxxonThemeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * setup() takes the activity through its lifecycle before setContent is called, so the rule
     * can find the composed nodes.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun switchesBetweenDarkAndLight() {
        // This is snapshot state, so assigning it later recomposes the themed content.
        var dark by mutableStateOf(true)
        var background = Color.Unspecified
        var onBackground = Color.Unspecified
        show {
            AxxonTheme(useDarkTheme = dark) {
                // Copies the scheme colors out of the composition so the test can read them after
                // each recomposition.
                background = MaterialTheme.colorScheme.background
                onBackground = MaterialTheme.colorScheme.onBackground
            }
        }
        // The dark scheme must give a dark background (luminance under 0.2) with light content on
        // it (over 0.5).
        assertTrue(background.luminance() < 0.2f && onBackground.luminance() > 0.5f)
        dark = false
        // waitForIdle lets the recomposition with the light scheme run before the colors are
        // checked again.
        rule.waitForIdle()
        assertTrue(background.luminance() > 0.8f && onBackground.luminance() < 0.5f)
    }

    @Test
    fun screenOfToolbarListAndDialogShowsItsTexts() {
        var dialog by mutableStateOf(false)
        // This is a plain counter, not state: it only records how many times the dialog's buttons
        // dismissed it.
        var dismissed = 0
        show {
            AxxonTheme(useDarkTheme = false) {
                Column {
                    Toolbar(title = "Server", subtitle = "Last 24 hours")
                    ListItemPro(title = "Version 5.1", caption = "Cameras: 12", onClick = { dialog = true })
                }
                if (dialog) Dialog1(onDismiss = { dialog = false }, title = "Hosts") {
                    Text("node-1")
                    DialogButtons(onDismiss = { dismissed++; dialog = false })
                }
            }
        }
        listOf("Server", "Last 24 hours", "Version 5.1", "Cameras: 12").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Version 5.1").performClick()
        rule.onNodeWithText("Hosts").assertExists()
        rule.onNodeWithText("node-1").assertExists()
        // Cancel comes from DialogButtons. Its onDismiss both counts and hides the dialog, so the
        // title must disappear and the count must be 1.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Hosts").assertDoesNotExist()
        assertEquals(1, dismissed)
    }
}
