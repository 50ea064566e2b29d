/*
 * Checks push notifications end to end against a StubServer that answers through the intellect
 * handler, over state loaded from intellect.json. The screen first reports not subscribed, and a
 * tap on Subscribe registers the stored token on the server. A message handed to FcmService then
 * posts a notification whose content intent carries the camera, server and time. The stub's
 * handler and the test share the server state, so reads of its subscriptions are synchronized on
 * it.
 */
package com.pelrafen.an4.ui.pushes

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.utils.FcmService
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.ServerKind
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.IntellectState
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.StubState
import stubs.server.intellect
import stubs.server.loadData

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Shared with the stub's handler and read by the subscription assertion; its users also seed
     * StubState.
     */
    private val server = IntellectState(loadData("intellect.json"))
    /**
     * Every request is answered by the intellect handler over the shared state.
     */
    private val stub = StubServer(StubState(StubData(users = server.data.users)), 0, listOf({ intellect(it, server) })).start()

    @After
    fun stop() {
        Screens.end()
        stub.stop()
    }

    /**
     * Waits up to 20 s for any node with exactly this text, then fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `subscribing reaches the server, and a push opens its camera from the notification`() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted on the shadow application, so the service may post the notification read below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val prefs = App.component.prefs()
        // The only key the server must hold once subscribing succeeds.
        prefs.pushToken = "token-1"
        prefs.serverId = App.component.db().servers().put(Prefs.SERVER("s", "root", "root", "", 0, stub.url, ServerKind.Intellect))
        Screens.show { PushNotifications() }
        // the server refuses a test push for a device it does not know
        waitForText("Not subscribed to push notifications")
        rule.onNodeWithText("Subscribe").performClick()
        waitForText("Subscribed to push notifications")
        // Reads the keys under the same lock the server state is guarded by, and expects exactly
        // the one token.
        assertEquals(setOf("token-1"), synchronized(server) { server.subscriptions.keys })

        // Built through Robolectric, so the service has its context and has run onCreate before
        // onMessageReceived is called.
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        // Push data as a string map. Its id of 5 is also the id under which the notification is
        // read back below.
        val data = mapOf("id" to "5", "eventType" to "Motion", "serverId" to "${prefs.serverId}", "cameraId" to "1", "time" to "20240131T235959.000")
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5)
        // The content intent's saved extras are what a tap on the notification would deliver.
        val extras = shadowOf(notification.contentIntent).savedIntent.extras!!
        assertEquals("1", extras.getString("cameraId"))
        assertEquals(prefs.serverId, extras.getLong("serverId"))
        // The push's time string, read as UTC, expressed in epoch milliseconds.
        assertEquals(1706745599000L, extras.getLong("timestamp"))
    }
}
