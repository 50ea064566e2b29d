package com.pelrafen.api.util.websockets

import com.pelrafen.api.common.ClientApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.util.concurrent.TimeUnit

/**
 * A websocket of a server at url + path (ws or wss as url is http or https), opened by the first
 * listen() and again after a failure; each message goes to received() in arrival order.
 */
abstract class WSChannelBase(
    val url: HttpUrl,
    val path: String,
    protected val mediaUrl: ClientApi.MediaUrl,
    private val authHeader: String,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val incoming = Channel<ByteArray>(Channel.UNLIMITED)
    private val mErrors = MutableSharedFlow<Throwable>(extraBufferCapacity = 16)
    private var socket: WebSocket? = null

    val errors: Flow<Throwable> get() = mErrors

    init {
        scope.launch { for (bytes in incoming) received(bytes) }
    }

    abstract suspend fun received(bytes: ByteArray)

    @Synchronized
    protected fun checkSession() {
        if (socket != null) return
        val address = url.newBuilder().addPathSegments(path.trim('/')).build()
        val request = Request.Builder().url(address).apply {
            if (authHeader.isNotEmpty()) header("Authorization", authHeader)
        }.build()
        socket = client.newWebSocket(request, Listener())
    }

    @Synchronized
    fun close() {
        socket?.close(1000, null)
        socket = null
    }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            incoming.trySend(text.encodeToByteArray())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            incoming.trySend(bytes.toByteArray())
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            forget(webSocket)
            mErrors.tryEmit(t)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }
    }

    @Synchronized
    private fun forget(webSocket: WebSocket) {
        if (socket === webSocket) socket = null
    }

    companion object {
        private val client = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    }
}
