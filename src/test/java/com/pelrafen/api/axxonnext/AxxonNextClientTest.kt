/*
 * Runs AxxonNextClient end to end under Robolectric against a local StubServer loaded from
 * axxonnext.json. One server starts before all tests and stops after them, so the tests share its
 * state: the alert and arming tests change it, and the closed-alert test removes what it adds.
 * Most tests call connected(), which builds a client whose password equals the user name and
 * connects it before use. The fixture's cameras, groups, schedules and alerts fix the expected
 * values.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.common.TelemetryMoveMode
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.ArmState
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateRest
import com.pelrafen.model.axxonnext.alerts.ESeverity
import com.pelrafen.model.axxonnext.alerts.Severity
import com.pelrafen.model.axxonnext.alerts.State
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.server.CameraData
import stubs.server.StubCamera
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.StubState
import stubs.server.dataFile
import stubs.server.gson
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** The AxxonNext client against the server stand-in (stubs/server/axxonnext.json), on the Robolectric device. */
@RunWith(RobolectricTestRunner::class)
class AxxonNextClientTest {
    companion object {
        /**
         * Shared by every test; it is set in start before the first test runs and read through
         * stub.port and stub.state.
         */
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            stub = StubServer().start()
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()

        private const val MINUTE = 60_000L
        private const val HOUR = 60 * MINUTE
    }

    /**
     * The password defaults to the user name, so client("operator") logs in as operator/operator.
     * The final false is passed to the builder unchanged.
     */
    private fun client(user: String = "root", password: String = user) =
        AxxonNextClient.Builder().build("127.0.0.1", stub.port.toLong(), user, password, false)

    /**
     * connect(true) runs blocking, so the returned client is ready to use. Tests that need a
     * client before connecting call client() instead.
     */
    private fun connected(user: String = "root") = client(user).also { runBlocking { it.connect(true) } }

    @Test
    fun `login, then the cameras named with the ids made from device numbers`() = runBlocking {
        val client = client()
        // requestVersion and requestTime work before connect. The server clock must be within a
        // minute of the local clock.
        assertEquals("4.6.8.0", client.requestVersion().checkLicense())
        assertTrue(Math.abs(client.requestTime() - System.currentTimeMillis()) < MINUTE)
        client.connect(true)
        val cameras = client.configuration().cameras()
        // Parking has no display id, so every camera is numbered by its device, and a device's streams by stream
        assertEquals(listOf("1. Entrance", "2. Parking", "3.0. Hall left", "3.1. Hall right"), cameras.map { it.name })
        // Display ids mix forms: Parking's "2" has no two-digit form like the others, which is why
        // names fall back to device and stream numbers.
        assertEquals(listOf("10", "2", "31", "32"), cameras.map { it.displayId })
        assertEquals("Server1/DeviceIpint.1/SourceEndpoint.video:0:0", cameras[0].id)
        // camerasAll also holds a fourth camera, "Storage room", which cameras() leaves out; it is
        // still numbered by its device, 4.
        assertEquals("4. Storage room", client.configuration().camerasAll().last().name)
        assertEquals("Server1", client.server.name)
    }

    @Test
    fun `when every camera has a display id, the cameras are named with it`() = runBlocking {
        // Adding a display id of "20" to Parking in the fixture text gives every camera one, so
        // names switch to display-id prefixes. A private server runs on this data and is stopped
        // in finally, so the shared server keeps the original data.
        val text = dataFile("axxonnext.json").readText().replace("\"name\": \"Parking\"", "\"name\": \"Parking\", \"displayId\": \"20\"")
        val server = StubServer(StubState(gson.fromJson(text, StubData::class.java))).start()
        try {
            val client = AxxonNextClient.Builder().build("127.0.0.1", server.port.toLong(), "root", "root", false)
            client.connect(false)
            assertEquals(listOf("10. Entrance", "20. Parking", "31. Hall left", "32. Hall right"), client.configuration().cameras().map { it.name })
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a wrong password is an auth error`() = runBlocking {
        val client = client(password = "wrong")
        // The login fails at requestVersion with AxAUTHORIZATION. Wrapping the failure from
        // configuration().connect in ConnectionError maps it to reason AUTH.
        val login = runCatching { client.requestVersion() }.exceptionOrNull() as IClientBuilder.AxxonClientException
        assertEquals(IClientBuilder.AxAPIException.AxAUTHORIZATION, login.error)
        assertEquals(ConnectionError.Reason.AUTH, ConnectionError(runCatching { client.configuration().connect(true) }.exceptionOrNull()).reason)
    }

    @Test
    fun `groups and layouts`() = runBlocking {
        val client = connected()
        // Group ids are paired with camerasCount in server order; "building" holds no cameras.
        assertEquals(listOf("outdoor" to 2, "building" to 0, "indoor" to 3), client.groups().groups().map { it.id() to it.camerasCount })
        assertEquals(listOf("1. Entrance", "2. Parking"), client.groups().getCamerasOfGroup("outdoor").map { it.name }.sorted())
        assertEquals(listOf("All cameras", "Hall"), client.layouts().layouts().map { it.name })
        val hall = client.configuration().cameras().filter { it.name.contains("Hall") }.map { it.id }
        // The "hall" layout lists both Hall stream ids in configuration order.
        assertEquals(hall, client.layouts().camerasOfLayout("hall"))
    }

    @Test
    fun `detector events of a range, a page at a time`() = runBlocking {
        val client = connected()
        val entrance = client.configuration().cameras()[0]
        // end is server time rounded down to 10 minutes, minus an hour, so it falls exactly on a
        // motion event. For example, 12:37 becomes 12:30 and then 11:30.
        val end = client.requestTime() / (10 * MINUTE) * (10 * MINUTE) - HOUR
        val events = client.events()
        // Motion fires every 10 minutes: 7 events from end to end - 1 hour, newest first
        val first = events.detectors(end, end - HOUR, 0, 5, entrance.id, "")
        val second = events.detectors(end, end - HOUR, 5, 5, entrance.id, "")
        assertEquals((0..6).map { end - it * 10 * MINUTE }, (first + second).map { it.dateUtc })
        assertEquals(listOf(entrance.id, entrance.name, "Motion", "motionDetected"),
            first[0].let { listOf(it.entityId, it.entityName, it.detector, it.type) })
        // With the range in ascending order and an empty camera id, the type filter returns only
        // plateRecognized events.
        assertEquals(listOf("plateRecognized"), events.detectors(end - HOUR, end, 0, 100, "", "plateRecognized").map { it.type }.distinct())
    }

    @Test
    fun `an alert raised, reviewed and completed with a severity`() = runBlocking {
        val client = client()
        val channel = client.events().eventsChannel()!!
        // Listening starts before connect, so the socket is already opening while the alert is
        // raised.
        channel.listen(true)
        client.connect(true)
        val camera = client.configuration().cameras()[0].id
        val alerts = client.alerts()
        // raised again while the websocket is still opening, until the alert comes over it
        var id = ""
        // Each round raises a new alert and keeps only the latest id, waiting up to a second for
        // that id to arrive over the socket, with 15 seconds in all.
        val raised = withTimeout(15_000) {
            var alert: Alert? = null
            while (alert == null) {
                id = alerts.raiseAlert(camera).alertId
                alert = withTimeoutOrNull(1_000) { channel.listen(true).filterIsInstance<Alert>().first { it.id() == id } }
            }
            alert
        }
        // A newly raised alert is in state reaction and appears among the active alerts.
        assertEquals(State.reaction, raised.state().state)
        assertTrue(alerts.batchGetActiveAlerts().toList().flatten().any { it.id() == id })

        // Once root begins the review, the operator user is refused for the same alert. Completing
        // with SV_ALARM is read back as Severity.alarm with state closed.
        assertTrue(alerts.beginAlert(camera, id))
        assertFalse(connected("operator").alerts().beginAlert(camera, id))
        val done = AlertStateRest().apply { severity = ESeverity.SV_ALARM; message = "checked"; reviewer = "root" }
        assertTrue(alerts.completeAlert(camera, id, done))

        val now = client.requestTime()
        // Alerts from the last minute are read with offset 0 and limit 10, and exactly one must
        // carry the raised id.
        val closed = alerts.alerts(camera, now - MINUTE, now, 0, 10).first().single { it.alertId == id }
        assertEquals(listOf(State.closed, Severity.alarm, "checked", "root"),
            closed.alertState.let { listOf(it.state, it.severity, it.message, it.reviewer) })
        assertTrue(alerts.getActiveAlerts(camera).first().none { it.id() == id })
    }

    @Test
    fun `a closed alert of a camera no longer configured is named by its camera id`() = runBlocking {
        // A closed alert for device 9, which is not in the configuration, is added straight to the
        // shared state. It is removed in finally, while holding the state's monitor.
        val alert = stub.state.raise(StubCamera(CameraData(9, name = "Gone")), "old").apply { state = "closed" }
        try {
            val now = System.currentTimeMillis()
            val event = connected().alerts().alerts("", now - MINUTE, now + MINUTE, 0, 1000).first().single { it.alertId == alert.id }
            // With no configured camera to name it, both entityId and entityName are the id built
            // from device number 9.
            assertEquals(List(2) { "Server1/DeviceIpint.9/SourceEndpoint.video:0:0" }, listOf(event.entityId, event.entityName))
        } finally {
            synchronized(stub.state) { stub.state.alerts.remove(alert) }
        }
    }

    @Test
    fun `archive intervals and depth of a range, and frames`() = runBlocking {
        val client = connected()
        val camera = client.configuration().cameras()[0]
        val storage = camera.archives.first().storageId
        val archive = client.archive()
        // Entrance records the first 45 minutes of every hour of the last 7 days
        val depth = archive.depth(camera.id, storage)
        // The depth must span the 7 days of recording, with up to one hour of slack.
        assertTrue(depth.length in 7 * 24 * HOUR..(7 * 24 + 1) * HOUR)
        // t is server time rounded down to the hour, minus 5 hours, so t to t+3h-1 covers three
        // whole hours, each recorded for its first 45 minutes.
        val t = client.requestTime() / HOUR * HOUR - 5 * HOUR
        val range = TimeInterval(t, t + 3 * HOUR - 1)
        // At Second level there are three separate intervals. At Hour level they merge into one
        // running from t to the end of the last recording. With a limit of 2, the list is cut
        // short and isComplete is false.
        val hours = archive.intervals(camera.id, range, 100, ThresholdLevel.Second, storage)
        assertEquals((0..2).map { TimeInterval(t + it * HOUR, t + it * HOUR + 45 * MINUTE - 1) }, hours.intervals)
        assertTrue(hours.isComplete)
        assertEquals(listOf(TimeInterval(t, t + 2 * HOUR + 45 * MINUTE - 1)), archive.intervals(camera.id, range, 100, ThresholdLevel.Hour, storage).intervals)
        assertFalse(archive.intervals(camera.id, range, 2, ThresholdLevel.Second, storage).isComplete)

        // The requested heights come back as the image heights. At t+50 minutes nothing is
        // recorded, so the archive frame fails with 404.
        val media = client.media(camera.id, camera.id, storage)
        assertEquals(240, ImageIO.read(ByteArrayInputStream(media.frameLive(240).first())).height)
        assertEquals(360, ImageIO.read(ByteArrayInputStream(media.frameArchive(360, t + MINUTE, null).first())).height)
        assertEquals(404, (runCatching { media.frameArchive(360, t + 50 * MINUTE, null).first() }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun `a telemetry session and a move`() = runBlocking {
        val client = connected()
        val camera = client.configuration().cameras()[0].id
        val telemetry = client.telemetry()
        // The second camera has no telemetry.
        assertFalse(telemetry.hasTelemetry(client.configuration().cameras()[1].id))
        telemetry.init(camera, 100)
        // A move before sessionRequest is refused with 409. After the session starts, the move and
        // the preset both succeed, and presets reads back {1: Gate}.
        val refused = runCatching { telemetry.panTilt()!!.movePanTilt(TelemetryMoveMode.relative, 0.5f, 0f) }.exceptionOrNull()
        assertEquals(409, (refused as HttpException).code())
        telemetry.sessionRequest()
        telemetry.panTilt()!!.movePanTilt(TelemetryMoveMode.relative, 0.5f, 0.25f)
        telemetry.presetManagement()!!.presetSet(1, "Gate")
        assertEquals(mapOf(1 to "Gate"), telemetry.presets())
    }

    @Test
    fun `camera states`() = runBlocking {
        val client = connected()
        val states = client.stateEvents()
        // Every camera id passes through StringUtils.withHosts before the request. Across all
        // cameras the states include Online and Lost, in that order of first appearance.
        states.requestCameraStates(CameraState.Request().apply { includeCameraIds = client.configuration().camerasAll().map { StringUtils.withHosts(it.id) } })
        assertEquals(listOf(OnlineState.Online, OnlineState.Lost),
            states.cameraStatesFlow().first().map { (it as DeviceStateEvent).state() }.distinct())
    }

    @Test
    fun `an arm state change`() = runBlocking {
        val arming = connected().arming()
        // Parking starts DISARMED. Setting ARMED returns true and is read back, and it stays armed
        // in the shared state afterwards. Device 99 is unknown, so setting it returns false.
        val parking = arming.armingStates().single { it.name == "2. Parking" }
        assertEquals(ArmState.DISARMED, parking.armState)
        assertTrue(arming.setArmState(parking.id, ArmState.ARMED))
        assertEquals(ArmState.ARMED, arming.armingStates().single { it.id == parking.id }.armState)
        assertFalse(arming.setArmState("hosts/Server1/DeviceIpint.99/SourceEndpoint.video:0:0", ArmState.ARMED))
    }

    @Test
    fun `a search id the server never gave is an error`() = runBlocking {
        // An unknown search id comes back as an HTTP 404.
        val e = runCatching { connected().searchApi().searchResult("no-such-search", 10) }.exceptionOrNull()
        assertEquals(404, (e as HttpException).code())
    }

    @Test
    fun `a server older than AN_MACRO_USER_DEFINED has no macros to list or launch`() = runBlocking {
        // Setting server.version to 4.4.1.9130 after connecting is enough for actions() to list no
        // macros and for execute to return false.
        val client = connected().apply { server.version = "4.4.1.9130" }
        assertTrue(client.actions().macros().isEmpty())
        assertFalse(client.actions().execute("1"))
    }
}
