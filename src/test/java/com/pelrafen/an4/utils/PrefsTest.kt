/*
 * Tests Prefs over real SharedPreferences files: the defaults, a round trip through a second Prefs
 * on the same file, initDefaults, and the link from themeIndex to the theme holder. Each helper
 * call opens a named private preferences file. Two Prefs built with one name share storage, while
 * different names keep the tests apart.
 */
package com.pelrafen.an4.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrafen.an4.App
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.utils.Analytics
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private fun prefs(name: String) = Prefs(context.getSharedPreferences(name, Context.MODE_PRIVATE), Analytics())

    @Test
    fun `defaults, then what is set is read back by another Prefs over the same file`() {
        val prefs = prefs("round_trip")
        // Before anything is set, serverId is -1, columns is 4, the play method is the default one
        // and the speaker is on.
        assertEquals(-1L, prefs.serverId)
        assertEquals(4, prefs.columns)
        assertEquals(Player.Method.default.name, prefs.playMethodName)
        assertTrue(prefs.isSpeakerEnabled)

        prefs.serverId = 7
        prefs.columns = 2
        prefs.ptzCursorSpeed = 0.25f
        prefs.cloudUsername = "bob"
        prefs.isSpeakerEnabled = false

        // A fresh Prefs over the same file shows that the values were written to
        // SharedPreferences, not just held in the first object.
        val again = prefs("round_trip")
        assertEquals(7L, again.serverId)
        assertEquals(2, again.columns)
        assertEquals(0.25f, again.ptzCursorSpeed)
        assertEquals("bob", again.cloudUsername)
        assertFalse(again.isSpeakerEnabled)
    }

    @Test
    fun `initDefaults stores the defaults of absent keys only`() {
        val prefs = prefs("defaults")
        prefs.columns = 3
        // columns is set to 3 beforehand, so initDefaults must leave it alone and fill in only the
        // keys still missing.
        prefs.initDefaults()
        assertEquals(3, prefs.preferences.getInt("columns", 0))
        assertEquals(720, prefs.preferences.getInt("imageResolution", 0))
        assertEquals(-1L, prefs.preferences.getLong("serverId", 0))
        // analytics gets no stored default from initDefaults, so its key stays absent.
        assertFalse(prefs.preferences.contains("analytics"))
    }

    @Test
    fun `the app started with its defaults stored and the theme holder follows the theme setting`() {
        // The app's own Prefs is used here, and App startup has already stored themeIndex in it.
        val prefs = App.component.prefs()
        assertTrue(prefs.preferences.contains("themeIndex"))
        val seen = mutableListOf<Int>()
        val job = App.component.themeHolder().flow.onEach { seen += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        prefs.themeIndex = 2
        // Runs the pending main-looper work so the theme change reaches the holder before the job
        // is cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        job.cancel()
        // 0 is the value the holder has at start, and 2 is the value just set.
        assertEquals(listOf(0, 2), seen)
    }
}
