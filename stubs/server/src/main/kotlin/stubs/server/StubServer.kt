/*
 * Stand-in for the video servers the app talks to (README, "Stand-ins"): a Ktor (CIO) server on localhost that
 * loads its users and cameras from a data file beside it, keeps its state in memory (StubState.kt) and answers
 * the routes of the personalities it is given (AxxonNext: AxxonNextRoutes.kt; others add theirs in files of their
 * own). This file is the core: start/stop on a given or free port, the data file loader, Basic auth, JSON, the
 * push websockets and the clock that raises timed events.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File

val gson = Gson()

/** A file of the stand-in's folder (stubs/server, or the folder the property stubs.server.dir names). */
fun dataFile(name: String) = File(System.getProperty("stubs.server.dir") ?: "stubs/server", name)

inline fun <reified T> loadData(name: String): T = dataFile(name).reader().use { gson.fromJson(it, T::class.java) }

class StubServer(
    val state: StubState = StubState(loadData("axxonnext.json")),
    private val wantedPort: Int = 0,
    private val personalities: List<Route.(StubServer) -> Unit> = listOf({ axxonNext(it) }, { axxonNextScreens(it) }),
) {
    private var engine: EmbeddedServer<*, *>? = null
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port/"

    /** Messages for the push websockets: (channel, text). */
    val pushes = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 1024)

    /** Called about every second with the span of time just passed, to raise the events that fall in it. */
    val tickers = mutableListOf<(from: Long, to: Long) -> Unit>()

    fun start(): StubServer {
        val server = embeddedServer(CIO, port = wantedPort, host = "127.0.0.1") {
            install(WebSockets)
            routing { personalities.forEach { it(this, this@StubServer) } }
        }.start(wait = false)
        engine = server
        port = runBlocking { server.engine.resolvedConnectors().first().port }
        scope.launch {
            var last = state.clock()
            while (isActive) {
                delay(1000)
                val now = state.clock()
                tickers.forEach { it(last, now) }
                last = now
            }
        }
        return this
    }

    fun stop() {
        scope.coroutineContext[Job]?.cancel()
        engine?.stop(100, 1000)
    }

    fun publish(channel: String, text: String) {
        pushes.tryEmit(channel to text)
    }
}

/** A route that answers only a user of the data file (Basic auth); anyone else gets 401. */
fun Route.authed(s: StubServer, method: HttpMethod, path: String, handler: suspend RoutingContext.(UserData) -> Unit) {
    route(path, method) {
        handle {
            val user = s.state.user(call.request.headers[HttpHeaders.Authorization])
            if (user == null) call.respond(HttpStatusCode.Unauthorized) else handler(user)
        }
    }
}

/** A websocket that sends a user of the data file every message published on the channel, and hands what the
 * client sends to onText. */
fun Route.pushSocket(s: StubServer, path: String, channel: String, onText: (String) -> Unit = {}) {
    webSocket(path) {
        if (s.state.user(call.request.headers[HttpHeaders.Authorization]) == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
            return@webSocket
        }
        launch { for (frame in incoming) if (frame is Frame.Text) onText(frame.readText()) }
        s.pushes.filter { it.first == channel }.collect { send(Frame.Text(it.second)) }
    }
}

suspend fun RoutingContext.json(value: Any?, status: HttpStatusCode = HttpStatusCode.OK) =
    call.respondText(gson.toJson(value), ContentType.Application.Json, status)

suspend fun RoutingContext.body(): JsonObject =
    runCatching { gson.fromJson(call.receiveText(), JsonObject::class.java) }.getOrNull() ?: JsonObject()

fun RoutingContext.query(name: String): String = call.request.queryParameters[name].orEmpty()
