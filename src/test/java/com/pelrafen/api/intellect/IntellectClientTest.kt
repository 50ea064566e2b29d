/*
 * Runs IntellectClient end to end against a StubServer from intellectServer(), started once and
 * shared by all tests. The fixture sets the expected cameras, groups, monitors, event periods and
 * recording schedule. Events are generated on fixed periods, so counts are computed from the range
 * rather than fixed in advance. Some tests change the shared state, so the arming test sets the
 * camera back to ARMED and the push test removes its registration.
 */
package com.pelrafen.api.intellect

import com.pelrafen.an4.utils.periodic_updater.EventsUpdaterWS
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.model.ArmState
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushTest
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.StubServer
import stubs.server.intellectServer
import javax.imageio.ImageIO

/** The Intellect client against the server stand-in (stubs/server/intellect.json). */
@RunWith(RobolectricTestRunner::class)
class IntellectClientTest {
    companion object {
        lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            stub = intellectServer().start()
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()

        /**
         * The user is always root, and only the password varies.
         */
        fun client(password: String = "root") = IntellectClient.Builder().build("127.0.0.1", stub.port.toLong(), "root", password, false)

        fun connected() = client().also { runBlocking { it.connect(true) } }

        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
    }

    @Test
    fun `login, then the cameras with their numbers, places, groups and monitors`() = runBlocking {
        val client = client()
        assertEquals("4.11.3.3672", client.requestVersion().checkLicense())
        assertTrue(Math.abs(client.requestTime() - System.currentTimeMillis()) < MINUTE)
        client.connect(true)
        val cameras = client.configuration().cameras()
        assertEquals(listOf("1. Gate", "2. Lobby", "3. Yard"), cameras.map { it.name })
        // Latitude is compared with a tolerance of 1e-6.
        assertEquals(55.7512, cameras[0].location.latitude, 1e-6)
        assertEquals(listOf("Outdoor", "Building"), client.groups().groups().map { it.name })
        // Groups are looked up by ids such as REGION.1, and layouts by monitor ids such as
        // MONITOR.1.
        assertEquals(listOf("1", "3"), client.groups().getCamerasOfGroup("REGION.1").map { it.id })
        assertEquals(listOf("1", "2"), client.layouts()!!.camerasOfLayout("MONITOR.1"))
        // server.name is the host passed to the builder.
        assertEquals("127.0.0.1", client.server.name)
    }

    @Test
    fun `a wrong password is refused as an authorization error`() = runBlocking {
        val e = runCatching { client("wrong").requestVersion() }.exceptionOrNull()
        assertEquals(IClientBuilder.AxAPIException.AxAUTHORIZATION, (e as IClientBuilder.AxxonClientException).error)
    }

    @Test
    fun `events for a range, each turned into the camera's alarm`() = runBlocking {
        val client = connected()
        val to = System.currentTimeMillis()
        val from = to - HOUR
        // offset -1, as the events tab asks
        val events = client.events().detectors(from, to, -1, 1000, "", "")
        // floorDiv(to, p) minus floorDiv(from - 1, p) counts the multiples of the period p in
        // from..to. For example, with p = 120 000, from = 100 000 and to = 400 000, the result is
        // 3 - 0 = 3. Sources firing every 2, 5 and 10 minutes add up to the total.
        fun due(periodS: Long) = Math.floorDiv(to, periodS * 1000) - Math.floorDiv(from - 1, periodS * 1000)
        assertEquals(due(120) + due(300) + due(600), events.size.toLong())
        assertTrue(events.all { it.dateUtc in from..to })
        val plate = events.first { it.type == "Plate recognized" }
        assertEquals("1" to "Gate", plate.entityId to plate.entityName)
        assertTrue(plate.description in listOf("A123BC77", "K777OO99", "M001XX50"))
        // a face capture belongs to the camera its id begins with
        val face = events.first { it.type == "Face detected" }
        // The face event's sourceId is "2" because the capture's id begins with camera 2.
        assertEquals("2", face.sourceId)
        assertTrue(face.description in listOf("Ann, P1", "Bob, P2"))
        // Filtering by LPR.1 leaves only the 5-minute source, so the count is due(300).
        assertEquals(due(300).toInt(), client.events().detectors(from, to, 0, 1000, "LPR.1", "").size)
    }

    @Test
    fun `the events websocket brings the arming of a camera, and its state changes`() = runBlocking {
        val client = connected()
        // filterBySources keeps only camera 1's events, and the first update is awaited in the
        // background.
        val updater = EventsUpdaterWS(client).apply { filterBySources = setOf("1") }
        val event = async { updater.updates().first() }
        withTimeout(10_000) {
            // Disarming repeats every 300 ms until the first event arrives, because the websocket
            // may not be subscribed yet; the wait is limited to 10 seconds.
            while (!event.isCompleted) {
                assertTrue(client.arming().setArmState("1", ArmState.DISARMED))
                delay(300)
            }
        }
        assertEquals("DISARM", event.await().type)
        assertEquals(ArmState.DISARMED, client.arming().armingStates().first { it.id == "1" }.armState)
        // Camera 1 is armed again so the shared state ends as ARMED; the result of this call is
        // not checked.
        client.arming().setArmState("1", ArmState.ARMED)
        assertEquals(ArmState.ARMED, client.arming().armingStates().first { it.id == "1" }.armState)
    }

    @Test
    fun `floor plans with their points and images`() = runBlocking {
        val plans = connected().floorPlan().plans().first()
        assertEquals(listOf(listOf("2", "GRAY.1"), listOf("1", "3")), plans.map { it.cameraIds })
        // The first plan's image must be 800 by 600.
        val image = ImageIO.read(connected().floorPlan().image(plans[0].id).inputStream())
        assertEquals(800 to 600, image.width to image.height)
    }

    @Test
    fun `archive intervals follow the recording schedule, depth reaches back its days`() = runBlocking {
        val client = connected()
        val now = System.currentTimeMillis()
        // Over the last 3 hours at Second level there are 3 or 4 intervals, depending on where now
        // falls in the hour. Each is shorter than 45 minutes, and none starts before the range.
        val list = client.archive().intervals("1", TimeInterval.create(now - 3 * HOUR, now), 100, ThresholdLevel.Second, "")
        assertTrue(list.isComplete)
        assertTrue(list.intervals.size in 3..4)
        assertTrue(list.intervals.all { it.end - it.begin < 45 * MINUTE && it.begin >= now - 3 * HOUR })
        val depth = client.archive().depth("1", "")
        // Depth must begin about 7 days back, within 2 hours. Camera 3 has no depth, and camera
        // 2's calendar has 3 or 4 entries.
        assertTrue(Math.abs(depth.begin - (now - 7 * 24 * HOUR)) < 2 * HOUR)
        assertTrue(client.archive().depth("3", "").isEmpty())
        assertTrue(client.archive().calendar("2", "").size in 3..4)
    }

    @Test
    fun `object actions, audio, telemetry, persons, pushes and the icon`() = runBlocking {
        val client = connected()
        assertEquals(listOf("ARM", "DISARM", "REC"), client.mObjectActions.getActions("1").map { it.id })
        // MACRO:1 accepts RUN but not ARM.
        assertTrue(client.mObjectActions.executeAction("MACRO:1", "RUN"))
        assertFalse(client.mObjectActions.executeAction("MACRO:1", "ARM"))
        val audio = client.audio("1")
        assertEquals("MIC.1" to "SPEAKER.1", audio.microphone() to audio.speaker())
        assertTrue(audio.audioInLive("MIC.1").take(3).toList().all { it.data.isNotEmpty() })
        // The archive audio from 0 to 5000 must total 80 000 bytes.
        assertEquals(80_000, audio.audioInArc("MIC.1", 0, 5_000).toList().sumOf { it.data.size })
        assertTrue(client.telemetry().hasTelemetry("1") && !client.telemetry().hasTelemetry("2"))
        client.telemetry().init("1", 50)
        assertEquals(mapOf(1 to "Gate", 2 to "Road"), client.telemetry().presets())
        assertEquals(2, client.configuration().personDetails().size)
        client.pushes().register(PushRegistration("device-1", "token"))
        client.pushes().test(PushTest("device-1"))
        client.pushes().unregister("device-1")
        // After unregister, a push test for the same device fails with 404.
        assertEquals(404, (runCatching { client.pushes().test(PushTest("device-1")) }.exceptionOrNull() as HttpException).code())
        // The icon must decode as an image 32 pixels wide.
        assertEquals(32, ImageIO.read(client.favicon()).width)
    }
}
