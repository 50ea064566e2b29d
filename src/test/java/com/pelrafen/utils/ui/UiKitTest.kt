package com.pelrafen.utils.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.ui.utils.MaterialDateTimePicker
import com.pelrafen.model.archive.TimeInterval
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class UiKitTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)

    @Test
    fun loadingStates() {
        assertTrue(Loading.Progress().isInteterminate)
        assertFalse(Loading.Progress(0.4f).isInteterminate)
        assertEquals("file:///a.mp4", Loading.Success(data = "file:///a.mp4").message)
        val cause = IllegalStateException("refused")
        listOf(Loading.Error(throwable = cause), Loading.Error(exception = cause), Loading.Error(e = cause)).forEach {
            assertEquals(cause, it.error)
            assertEquals("refused", it.message)
        }
        assertEquals("", Loading.Error().message)
    }

    @Test
    fun buttonsRegulatorStepsAndItsSwitches() {
        val steps = mutableListOf<Int>()
        var enable by mutableStateOf(true)
        var canZoomIn by mutableStateOf(true)
        show {
            ButtonsRegulator(
                icon1 = Icons.Rounded.Remove, icon2 = Icons.Rounded.Add, modifier = Modifier.testTag("zoom"),
                enable = enable, enable1 = canZoomIn, onClick = { steps += it },
            ) { Text("1h") }
        }
        val buttons = rule.onNodeWithTag("zoom").onChildren()
        buttons[0].performClick()
        buttons[2].performClick()
        assertEquals(listOf(-1, 1), steps)
        canZoomIn = false
        buttons[0].assertIsNotEnabled().performClick()
        buttons[2].performClick()
        enable = false
        buttons[2].assertIsNotEnabled().performClick()
        assertEquals(listOf(-1, 1, 1), steps)
    }

    @Test
    fun scalableItemsBoxFitsColumnsAndKeepsPinchedSizeInBounds() {
        var saved = 0f
        var columns = 0
        show {
            ScalableItemsBox(
                modifier = Modifier.size(300.dp).testTag("tiles"),
                readSize = { 100f }, saveSize = { saved = it },
                minSize = 60.dp, maxSize = 150.dp, maxColumns = 4,
            ) { columns = it; Box(Modifier.fillMaxSize()) }
        }
        rule.waitForIdle()
        assertEquals(3, columns) // 300 dp hold three 100 dp tiles
        val tiles = rule.onNodeWithTag("tiles")
        tiles.performTouchInput { pinch(center - Offset(10f, 0f), center - Offset(140f, 0f), center + Offset(10f, 0f), center + Offset(140f, 0f)) }
        rule.waitForIdle()
        assertEquals(150f, saved) // spread far: stops at maxSize
        assertEquals(2, columns)
        tiles.performTouchInput { pinch(center - Offset(140f, 0f), center - Offset(10f, 0f), center + Offset(140f, 0f), center + Offset(10f, 0f)) }
        rule.waitForIdle()
        assertEquals(60f, saved) // pinched in: stops at minSize
        assertEquals(4, columns) // five would fit, at most four
    }

    @Test
    fun dateTimePickerGivesTheChosenMinuteWithinTheRange() {
        fun at(hour: Int, minute: Int) = Calendar.getInstance().apply { clear(); set(2024, 2, 10, hour, minute) }.timeInMillis
        val range = TimeInterval(at(8, 0), at(12, 0))
        val picked = mutableListOf<Long>()
        var current by mutableStateOf(at(10, 15) + 40_000)
        show { key(current) { MaterialDateTimePicker(current = current, interval = range, onChange = { picked += it }) } }
        repeat(2) {
            rule.onNodeWithText("OK").performClick() // the day
            rule.onNodeWithText("OK").performClick() // the time of day
            current = at(12, 30)
            rule.waitForIdle()
        }
        assertEquals(listOf(at(10, 15), at(12, 0)), picked)
    }
}
