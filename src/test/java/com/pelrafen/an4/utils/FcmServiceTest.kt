/*
 * Builds FcmService, feeds it RemoteMessage payloads and watches both its eventsFlow and the
 * NotificationManager shadow. The collector runs on Dispatchers.Unconfined, so emissions are
 * collected on the emitting thread with no dispatcher hop. A new token passed to the service is
 * checked in the app's Prefs.
 */
package com.pelrafen.an4.utils

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.pelrafen.an4.App
import com.pelrafen.model.push.PushEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FcmServiceTest {
    @Test
    fun `a push reaches eventsFlow and, unless a test, the notifications, and a new token is kept`() {
        val service = Robolectric.buildService(FcmService::class.java).create().get()
        val seen = mutableListOf<PushEvent>()
        val job = FcmService.eventsFlow.onEach { seen += it }.launchIn(CoroutineScope(Dispatchers.Unconfined))
        // Each pair becomes a string extra of the Bundle given to RemoteMessage.
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

        push("id" to "7", "eventType" to "alert", "serverId" to "3")
        // This test-type push must appear in the flow but, as asserted below, must not be posted
        // as a notification.
        push("id" to "8", "eventType" to PushEvent.TEST, "serverId" to "3", "subscribed" to "true")
        // The job is cancelled before the assertions, so the collector adds nothing more to seen.
        job.cancel()

        // id and serverId arrive as strings and are read back as numbers: "7" becomes 7 and "3"
        // becomes 3L.
        assertEquals(listOf(7 to false, 8 to true), seen.map { it.id to it.isTest() })
        assertEquals(3L, seen[1].serverLongId)
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        assertEquals(listOf("alert"), shadowOf(manager).allNotifications.map { shadowOf(it).contentText.toString() })

        // The new token must be stored in the Prefs object that App.component hands out.
        service.onNewToken("token-1")
        assertEquals("token-1", App.component.prefs().pushToken)
    }
}
