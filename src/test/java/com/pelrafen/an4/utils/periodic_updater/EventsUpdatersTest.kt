/*
 * Tests the event updaters that poll or listen to a server for alarm events. The HTTP updater runs
 * against an Intellect StubServer whose detector fires every second. Overlapping poll windows must
 * not repeat events, and a stopped server must give errors through the listener while polling goes
 * on. The websocket updater runs against an AxxonNext StubServer with two cameras and must keep
 * only the events of its filterBySources set. Each test starts its own server and stops it in
 * finally.
 */
package com.pelrafen.an4.utils.periodic_updater

import com.pelrafen.api.axxonnext.AxxonNextClient
import com.pelrafen.api.intellect.IntellectClient
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import com.pelrafen.model.AlarmEvent
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.CameraData
import stubs.server.DetectorData
import stubs.server.IntellectData
import stubs.server.IntellectDetector
import stubs.server.IntellectObject
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.StubState
import stubs.server.UserData
import stubs.server.intellectServer

@RunWith(RobolectricTestRunner::class)
class EventsUpdatersTest {

    @Test
    fun `polls whose windows overlap give each event once`() = runBlocking {
        // There is one camera object "1" with a motion detector set to fire once a second, so
        // every poll window holds events.
        val data = IntellectData(users = listOf(UserData("root", "root")), objects = listOf(
            IntellectObject("1", "CAM", "Gate", detectors = listOf(IntellectDetector("ZONE.1", "Motion", periodSeconds = 1)))))
        val stub = intellectServer(data = data).start()
        try {
            val client = IntellectClient.Builder().build("127.0.0.1", stub.port.toLong(), "root", "root", false)
            client.connect(true)
            // With a 1 s period and windows longer than the period, consecutive polls overlap.
            val updater = EventsUpdaterHttp(client).apply { periodMs = 1000 }
            // each poll asks for the last three seconds: the first gives three events, each later one a new one
            val events = withTimeout(15_000) { updater.updates().take(6).toList() }
            // Six distinct timestamps among six events means no event was given twice.
            assertEquals(6, events.map { it.dateUtc }.toSet().size)
            // Every event must come from object "1", the only one configured.
            assertEquals(setOf("1"), events.map { it.entityId }.toSet())
        } finally {
            stub.stop()
        }
    }

    @Test
    fun `a failed poll is reported and polling goes on`() = runBlocking {
        val stub = intellectServer().start()
        val client = IntellectClient.Builder().build("127.0.0.1", stub.port.toLong(), "root", "root", false)
        client.connect(true)
        // The server stops after the client has connected, so every later poll fails.
        stub.stop()
        var errors = 0
        val updater = EventsUpdaterHttp(client).apply { periodMs = 200 }
        // Only onError is counted, and the other callbacks do nothing.
        updater.listener = object : EventsReceiver.Listener<AlarmEvent> {
            override suspend fun onWaiting() {}
            override suspend fun onResult(item: AlarmEvent?) {}
            override suspend fun onError(t: Throwable) { errors++ }
        }
        // updates() keeps running through errors, so the timeout ends the collection and its null
        // result is ignored.
        withTimeoutOrNull(3_000) { updater.updates().toList() }
        // More than one error shows that polling went on after the first failure, and the message
        // shows the count.
        assertTrue("errors: $errors", errors > 1)
    }

    @Test
    fun `the websocket updater keeps the events of the cameras it is given`() = runBlocking {
        // Both cameras have the same motion detector, so only the filter can tell their events
        // apart.
        val data = StubData(users = listOf(UserData("root", "root")), cameras = listOf(
            CameraData(1, name = "Entrance", detectors = listOf(DetectorData("Motion", "MotionDetector", "motionDetected", 1))),
            CameraData(2, name = "Parking", detectors = listOf(DetectorData("Motion", "MotionDetector", "motionDetected", 1)))))
        val stub = StubServer(StubState(data)).start()
        try {
            val client = AxxonNextClient.Builder().build("127.0.0.1", stub.port.toLong(), "root", "root", false)
            client.connect(true)
            // The last configured camera becomes the only source the updater keeps.
            val camera = client.configuration().cameras().last().id
            val updater = EventsUpdaterWS(client).apply { filterBySources = setOf(camera) }
            // The first event passed on must come from that camera.
            assertEquals(camera, withTimeout(10_000) { updater.updates().first() }.entityId)
        } finally {
            stub.stop()
        }
    }
}
