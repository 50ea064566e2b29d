/*
 * Checks small contracts of shared client utilities in isolation, with no full server behind them.
 * It covers the byte websocket channel against an OkHttp MockWebServer, multipart splitting, byte
 * search, telemetry action wrappers, threshold levels, group flattening and the server version
 * check. Each test builds its inputs inline and shares no state with the others, so they can run
 * in any order.
 */
package com.pelrafen.api

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.GroupsCommon
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.common.TelemetryActionWrapper
import com.pelrafen.api.common.TelemetryMoveMode
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.ConnectionError
import com.pelrafen.api.util.indexOf
import com.pelrafen.api.util.processMultipartResponse
import com.pelrafen.api.util.websockets.WSChannelBytes
import com.pelrafen.model.Camera
import com.pelrafen.model.Group
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Robolectric: coroutines in a plain-JVM test load android.os.Build from android-all and break later Robolectric tests
@RunWith(RobolectricTestRunner::class)
class ContractsTest {
    @Test
    fun websocketDeliversFramesReconnectsAndReportsFailures() = runBlocking {
        val server = MockWebServer()
        val sockets = LinkedBlockingQueue<WebSocket>()
        // Two upgrade responses are queued because the channel connects twice: once on the first
        // listen and once after the server closes the socket. onOpen hands each server-side socket
        // to the queue so the test can send on it.
        repeat(2) {
            server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { sockets.put(webSocket) }
            }))
        }
        // Both media urls point at the server root; the socket path is built from the base url
        // plus "ws/frames", as the request path check below confirms.
        val urls = object : ClientApi.MediaUrl {
            override fun live(cameraId: String, height: Int) = server.url("/")
            override fun archive(cameraId: String, storageId: String, time: Long, speed: Float, height: Int) = server.url("/")
        }
        val channel = WSChannelBytes(server.url("/"), "ws/frames", urls, "Basic x")
        // listen(false) gives a flow of byte arrays, and only the first one is taken and decoded
        // to text.
        val frame = async(Dispatchers.IO) { channel.listen(false).map { it.decodeToString() }.first() }
        val socket = sockets.poll(5, TimeUnit.SECONDS)!!
        // The frame is resent every 50 ms until one arrives, because the collector may not be
        // subscribed yet when the socket opens, and a frame sent before that would be lost.
        while (!frame.isCompleted) { socket.send("frame 1"); delay(50) }
        assertEquals("frame 1", frame.await())
        // The recorded upgrade request must carry the path and Authorization value given to the
        // WSChannelBytes constructor.
        val request = server.takeRequest()
        assertEquals("/ws/frames", request.path)
        assertEquals("Basic x", request.getHeader("Authorization"))

        // A normal close (code 1000) from the server side, followed by another listen, must open a
        // second socket, which consumes the second queued upgrade.
        socket.close(1000, "bye")
        delay(300)
        channel.listen(false)
        assertTrue(sockets.poll(5, TimeUnit.SECONDS) != null)
        // Once the server shuts down the channel cannot connect, so its errors flow must emit. The
        // 200 ms delay lets the collector subscribe before the failure, and withTimeout limits the
        // wait to 5 seconds.
        val error = async(Dispatchers.IO) { channel.errors.first() }
        delay(200)
        server.shutdown()
        withTimeout(5000) { error.await() }
        channel.close()
    }

    @Test
    fun multipartBodyIsSplitIntoParts() = runBlocking {
        // The body has two parts separated by boundary "b": the first has a Content-Type header,
        // the second none, and "--b--" ends the body. Each part's data must be only the JSON, with
        // no headers or CRLF.
        val body = "--b\r\nContent-Type: application/json\r\n\r\n{\"a\":1}\r\n--b\r\n\r\n{\"a\":2}\r\n--b--\r\n"
            .toResponseBody("multipart/mixed; boundary=b".toMediaType())
        val parts = body.processMultipartResponse().toList().map { it.data.readUtf8() }
        assertEquals(listOf("{\"a\":1}", "{\"a\":2}"), parts)
    }

    @Test
    fun bytesAreFoundAtTheEndToo() {
        // In [1, 2, 3, 4] the needle [3, 4] sits in the last window, at index 2, so the search
        // must also check the final possible position.
        assertEquals(2, byteArrayOf(1, 2, 3, 4).indexOf(byteArrayOf(3, 4)))
    }

    @Test
    fun continuousMovesAreStoppedOthersAreNot() = runBlocking {
        val calls = mutableListOf<String>()
        // start() on a continuous move runs both the start and the stop action, while a relative
        // move runs only its action, so calls ends as start, stop, step.
        TelemetryActionWrapper(TelemetryMoveMode.continuous, { calls += "start" }, { calls += "stop" }).start()
        TelemetryActionWrapper(TelemetryMoveMode.relative, { calls += "step" }, { calls += "stop" }).start()
        assertEquals(listOf("start", "stop", "step"), calls)
    }

    @Test
    fun levelsStepDownToSeconds() {
        // smaller() steps down one level, stays at Second as the lowest level and leaves Undefined
        // as it is. Every entry's value equals its position in entries.
        assertEquals(ThresholdLevel.Hour, ThresholdLevel.Day.smaller())
        assertEquals(ThresholdLevel.Second, ThresholdLevel.Second.smaller())
        assertEquals(ThresholdLevel.Undefined, ThresholdLevel.Undefined.smaller())
        assertEquals(ThresholdLevel.entries.indices.toList(), ThresholdLevel.entries.map { it.value })
    }

    @Test
    fun groupTreeBecomesOneList() {
        val tree = Group("root", "All", listOf(Group("a", "A", listOf(Group("a1", "A1"))), Group("b", "B")))
        // An anonymous GroupsCommon with empty overrides is enough to reach asLinearGroup through
        // flat. The root holds a and b, and a holds a1, so the linear group lists the descendants
        // depth-first as a, a1, b, without the root.
        val linear = object : GroupsCommon() {
            override suspend fun groups(noCache: Boolean) = emptyList<Group>()
            override suspend fun getCamerasOfGroup(groupId: String) = emptyList<Camera>()
            override suspend fun getGroupsContainsCamera(cameraId: String) = emptyList<Group>()
            fun flat(g: Group) = asLinearGroup(g)
        }.flat(tree)
        assertEquals(listOf("a", "a1", "b"), linear.childs().map { it.id() })
    }

    @Test
    fun oldServersAreRefused() {
        // checkLicense returns the dotted version text when the version is accepted and throws
        // ConnectionError with reason VERSION for 3.6.5.0. The AssertionError thrown inside the
        // try is not a ConnectionError, so it escapes the catch and fails the test if no exception
        // is thrown.
        assertEquals("4.5.10.594", IClientBuilder.Version(4, 5, 10, 594).checkLicense())
        try {
            IClientBuilder.Version(3, 6, 5, 0).checkLicense(); throw AssertionError("accepted")
        } catch (e: ConnectionError) {
            assertEquals(ConnectionError.Reason.VERSION, e.reason)
        }
    }
}
