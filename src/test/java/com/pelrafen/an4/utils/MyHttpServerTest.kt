/*
 * Runs MyHttpServer on a free local port, posts JSON to it with OkHttp and reads the parsed
 * MyHttpServer.Data that its callback receives. A blocking queue carries each callback result from
 * the server's thread to the test, which polls it with a timeout.
 */
package com.pelrafen.an4.utils

import com.pelrafen.model.ServerKind
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MyHttpServerTest {
    @Test
    fun `the TV takes the server or the cloud account the phone posts`() {
        // Port 0 lets the OS pick a free port. The socket is closed at once so MyHttpServer can
        // bind that port.
        val port = ServerSocket(0).use { it.localPort }
        val received = LinkedBlockingQueue<MyHttpServer.Data>()
        val server = MyHttpServer(port) { received.put(it) }.apply { start() }
        val http = OkHttpClient()
        // Only the status code is returned, and use closes the response.
        fun post(json: String) = http.newCall(Request.Builder().url("http://127.0.0.1:$port/")
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().use { it.code }

        assertEquals(200, post("""{"local":{"name":"Hall","user":"root","pasw":"pw","license":"4.6","time":1,"url":"http://h:8000/","kind":"AxxonNext"}}"""))
        // poll returns null after 5 s with nothing received, so !! fails the test instead of
        // waiting forever.
        val local = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals(Prefs.SERVER("Hall", "root", "pw", "4.6", 1, "http://h:8000/", ServerKind.AxxonNext), local.local)
        assertNull(local.cloud)

        post("""{"cloud":{"url":"https://cloud.test","username":"bob","loginProvider":"Google","accessToken":"a","refreshToken":"r"}}""")
        val cloud = received.poll(5, TimeUnit.SECONDS)!!.cloud!!
        // A cloud payload with no photo field is expected to give an empty photo.
        assertEquals("Google" to "", cloud.loginProvider to cloud.photo)
        server.stop()
    }
}
