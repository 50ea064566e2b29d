/*
 * Runs EventsUpdatesService with the HTTP method against an Intellect StubServer whose detector
 * fires every second. The current server, the method and the period index are written to the app's
 * Prefs before startCommand. The test then polls the NotificationManager shadow until enough
 * notifications exist and checks the extras of their content intents.
 */
package com.pelrafen.an4.utils.periodic_updater

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.pelrafen.an4.App
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.ServerKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.IntellectData
import stubs.server.IntellectDetector
import stubs.server.IntellectObject
import stubs.server.UserData
import stubs.server.intellectServer

@RunWith(RobolectricTestRunner::class)
class EventsUpdatesServiceTest {
    @Test
    fun `the HTTP updater run by the service posts one notification per new event, opening its camera`() {
        val data = IntellectData(users = listOf(UserData("root", "root")), objects = listOf(
            IntellectObject("1", "CAM", "Gate", detectors = listOf(IntellectDetector("ZONE.1", "Motion", periodSeconds = 1)))))
        val stub = intellectServer(data = data).start()
        val service = Robolectric.buildService(EventsUpdatesService::class.java).create()
        try {
            val prefs = App.component.prefs()
            // The stored server is made the current one before the service starts.
            prefs.serverId = App.component.db().servers().put(Prefs.SERVER("s", "root", "root", "", 0, stub.url, ServerKind.Intellect))
            prefs.eventsUpdatesMethod = EventsReceiver.Method.HTTP.name
            // Index 0 selects the first period. The comment below counts three such periods as 15
            // s.
            prefs.eventsUpdatesPeriodIndex = 0
            service.startCommand(0, 1)
            val manager = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(NotificationManager::class.java))
            // Each notification's content intent carries the event as extras, and notifications
            // without one are skipped.
            fun events() = manager.allNotifications.mapNotNull { it.contentIntent }.map { shadowOf(it).savedIntent.extras!! }
            // the first poll reads the last three periods (15 s), the next ones what is new
            val deadline = System.currentTimeMillis() + 20_000
            // Waits on the real clock for up to 20 s, checking every 200 ms, because the service
            // posts from its own work rather than from this thread.
            while (events().size < 18 && System.currentTimeMillis() < deadline) Thread.sleep(200)
            val events = events()
            // The first poll gives about 15 events, one per second over 15 s, so a few later polls
            // bring the total to 18.
            assertTrue(events.size >= 18)
            // Every notification must open camera "1", the only object configured.
            assertEquals(setOf("1"), events.map { it.getString("cameraId") }.toSet())
            // Distinct timestamps for all notifications means one notification per event, with
            // none repeated.
            assertEquals(events.size, events.map { it.getLong("timestamp") }.toSet().size)
        } finally {
            // Runs in finally so the service and the server are shut down even when the wait
            // fails.
            service.destroy()
            stub.stop()
        }
    }
}
