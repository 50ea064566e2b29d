/*
 * Serves a minimal HTTP endpoint on one background thread. It handles one connection at a time: it
 * reads the header up to the blank line, then a body of Content-Length bytes, decodes the body
 * with Gson into Data, answers 200 and only then calls onData. start opens the socket; stop closes
 * it, which ends the loop.
 */
package com.pelrafen.an4.utils

import com.google.gson.Gson
import com.pelrafen.an4.db.RoomDB
import timber.log.Timber
import java.io.DataInputStream
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * The TV side of a login handed over from the phone app: a small HTTP server on port that takes one
 * JSON Data a POST (a cloud account or a server) and hands it to onData (on the server's thread).
 */
class MyHttpServer(private val port: Int, private val onData: (Data) -> Unit) {
    class Data(val cloud: RoomDB.AccountEntity? = null, val local: Prefs.SERVER? = null)

    private var socket: ServerSocket? = null

    fun start() {
        val server = ServerSocket(port).also { socket = it }
        thread(name = "MyHttpServer", isDaemon = true) {
            while (!server.isClosed) {
                try {
                    server.accept().use { client ->
                        val input = DataInputStream(client.getInputStream())
                        val head = StringBuilder()
                        // Reads one byte at a time, each taken as a character, until the header
                        // ends with CRLF CRLF.
                        while (!head.endsWith("\r\n\r\n")) head.append(input.readUnsignedByte().toChar())
                        // The Content-Length header is matched case-insensitively. Without one,
                        // the body is taken as empty.
                        val length = head.lines()
                            .firstNotNullOfOrNull { it.lowercase().substringAfter("content-length:", "").trim().toIntOrNull() } ?: 0
                        val body = ByteArray(length).also { input.readFully(it) }
                        // Gson fills fields by name, so either cloud or local may be left null.
                        val data = Gson().fromJson(String(body), Data::class.java)
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        onData(data)
                    }
                } catch (e: Exception) {
                    // Once stop has closed the socket, accept fails; those errors are not logged.
                    // Other errors are logged, and the loop waits for the next connection.
                    if (!server.isClosed) Timber.e(e, "connection data not received")
                }
            }
        }
    }

    fun stop() {
        socket?.close()
    }
}
