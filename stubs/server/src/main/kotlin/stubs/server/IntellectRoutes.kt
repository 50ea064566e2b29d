/*
 * Part of the server stand-in (StubServer.kt): the Intellect personality, a server of its own (intellectServer) with
 * its data in intellect.json. One route per method of the app's com.pelrafen.api.intellect.IntellectApi, named
 * "<service>/<method>", arguments as query parameters named like the method's parameters; JSON answers for the JSON
 * services, XML for Archive (intervals, depth) and TelemetryIntl (presets); times as 2024-01-31T23:59:59.123 (UTC).
 * Its events come from the detectors of its cameras (every periodSeconds), listed by Events/events and pushed over
 * the websocket "secure/ws/events" as they fall due, as is each action run on an object.
 */
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveStream
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.delay
import java.awt.BasicStroke
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO
import kotlin.math.sin

/** A detector of a camera; its events carry the plates or persons it sees, in turn. */
class IntellectDetector(
    val objectId: String = "",
    val description: String = "",
    val periodSeconds: Long = 600,
    val plates: List<String> = emptyList(),
    val persons: List<String> = emptyList(),
)

class IntellectObject(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val extId: String = "",
    val regionId: String = "",
    val linkedObjects: String = "",
    val micId: String? = null,
    val speakerId: String? = null,
    val cams: String = "",
    val port: Int = -1,
    val armed: Boolean? = null,
    val recording: Recording? = null,
    val detectors: List<IntellectDetector> = emptyList(),
    val presets: List<PresetData> = emptyList(),
)

class PresetData(val id: Int = 0, val label: String = "", val pan: Float = 0f, val tilt: Float = 0f)

class PersonData(val id: String = "", val name: String = "")

class PlanData(val id: String = "", val name: String = "", val width: Int = 800, val height: Int = 600,
               val zoomMax: Float = 4f, val points: List<Map<String, Any>> = emptyList())

class IntellectData(
    val version: String = "",
    val users: List<UserData> = emptyList(),
    val objects: List<IntellectObject> = emptyList(),
    val persons: List<PersonData> = emptyList(),
    val plans: List<PlanData> = emptyList(),
    /** The actions of each object type. */
    val actions: Map<String, List<Map<String, Any>>> = emptyMap(),
)

class PushSubscription(val token: String) {
    var snoozedUntil = 0L
    val sent = mutableListOf<String>()
}

/** An event of a camera's detector at time, the k-th of that detector since the epoch. */
class IntellectStubEvent(val camera: IntellectObject, val detector: IntellectDetector, val time: Long) {
    private val k = (time / (detector.periodSeconds * 1000)).toInt()
    val plate = detector.plates.takeIf { it.isNotEmpty() }?.let { it[k % it.size] }
    val person = detector.persons.takeIf { it.isNotEmpty() }?.let { it[k % it.size] }
}

/** The state the Intellect personality keeps beyond its data: arm states, pushes, PTZ positions. */
class IntellectState(val data: IntellectData) {
    val armed = data.objects.filter { it.armed != null }.associate { it.id to it.armed!! }.toMutableMap()
    val subscriptions = mutableMapOf<String, PushSubscription>()
    val positions = mutableMapOf<String, MutableMap<String, Float>>()
    val cameras = data.objects.filter { it.type == "CAM" }
    /** The detectors as the core's cameras, so that its clock arithmetic (StubState.events, intervals) serves here. */
    val core = cameras.associateWith { c ->
        StubCamera(CameraData(name = c.name, recording = c.recording,
            detectors = c.detectors.map { DetectorData(it.objectId, "", it.description, it.periodSeconds) }))
    }
}

private fun inTime(t: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

private fun parseInTime(s: String): Long? = runCatching {
    SimpleDateFormat(if (s.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSS" else "yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s.trim())!!.time
}.getOrNull()

private fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

/** The Intellect stand-in on port (0: a free one), users and objects from data. */
fun intellectServer(port: Int = 0, data: IntellectData = loadData("intellect.json"), clock: () -> Long = System::currentTimeMillis) =
    StubServer(StubState(StubData(users = data.users), clock), port, listOf({ intellect(it, IntellectState(data)) }, { intellectScreens(it) }))

fun Route.intellect(s: StubServer, st: IntellectState) {
    val core = s.state
    fun obj(id: String) = st.data.objects.firstOrNull { it.id == id }
    fun camera(id: String) = st.cameras.firstOrNull { it.id == id }
    /** The events of cameras in begin..end (either order), newest first. */
    fun events(cameras: List<IntellectObject>, begin: Long, end: Long) = core.events(cameras.map { st.core.getValue(it) }, begin, end)
        .map { e -> val c = cameras.first { st.core[it] === e.camera }; IntellectStubEvent(c, c.detectors[e.detector], e.time) }
    fun eventJson(e: IntellectStubEvent) = mapOf("objectId" to e.detector.objectId, "camId" to e.camera.id,
        "description" to e.detector.description, "params0" to (e.plate ?: st.data.persons.firstOrNull { it.id == e.person }?.name),
        "params1" to e.person, "ts" to inTime(e.time))
    fun RoutingContext.time(name: String, default: Long) = parseInTime(query(name)) ?: default
    fun RoutingContext.height() = query("height").toIntOrNull() ?: 0
    suspend fun RoutingContext.xml(text: String) = call.respondText(text, ContentType.Application.Xml)

    s.tickers += { from, to ->
        events(st.cameras, from + 1, to).reversed().forEach { s.publish("intellect", gson.toJson(eventJson(it))) }
    }
    pushSocket(s, "secure/ws/events", "intellect")

    // Configuration
    authed(s, HttpMethod.Get, "Configuration/objects") {
        json(st.data.objects.map {
            mapOf("id" to it.id, "type" to it.type, "name" to it.name, "extId" to it.extId, "regionId" to it.regionId,
                "linkedObjects" to it.linkedObjects, "micId" to it.micId, "speakerId" to it.speakerId, "cams" to it.cams, "port" to it.port)
        })
    }
    authed(s, HttpMethod.Get, "Configuration/persons") { json(st.data.persons.map { mapOf("person" to mapOf("id" to it.id, "name" to it.name)) }) }
    get("Configuration/versionRaw") {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        call.response.header("Date", format.format(Date(core.clock())))
        if (core.user(call.request.headers["Authorization"]) == null) call.respondText("", status = HttpStatusCode.Unauthorized)
        else call.respondText(st.data.version)
    }
    authed(s, HttpMethod.Get, "Configuration/favicon") {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x2e7d32); fillRect(0, 0, 32, 32); color = Color.WHITE; fillRect(8, 8, 16, 16) }.dispose()
        call.respondBytes(png(image), ContentType.Image.PNG)
    }
    authed(s, HttpMethod.Get, "Configuration/plans") {
        json(st.data.plans.map { mapOf("id" to it.id, "zoomMax" to it.zoomMax, "points" to it.points) })
    }
    // This stub draws a placeholder plan at the plan's width and height: a light grey field, a
    // frame, one wall line and the plan's name. A real server would send the plan's own stored
    // picture instead.
    authed(s, HttpMethod.Get, "BuildingPlanMedia/image") {
        val plan = st.data.plans.firstOrNull { it.id == query("planId") } ?: return@authed json(null, HttpStatusCode.NotFound)
        val image = BufferedImage(plan.width, plan.height, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(0xf5f5f5); fillRect(0, 0, plan.width, plan.height)
            color = Color(0x9e9e9e); stroke = BasicStroke(6f); drawRect(20, 20, plan.width - 40, plan.height - 40)
            drawLine(plan.width / 2, 20, plan.width / 2, plan.height * 2 / 3)
            color = Color.DARK_GRAY; drawString(plan.name, 40, 50)
        }.dispose()
        call.respondBytes(png(image), ContentType.Image.PNG)
    }

    // Actions and arming
    authed(s, HttpMethod.Get, "Actions/objectActions") {
        val o = obj(query("objectId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        json(st.data.actions[o.type].orEmpty())
    }
    authed(s, HttpMethod.Post, "Actions/executeAction") { user ->
        val o = obj(query("objectId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val action = query("action")
        if (st.data.actions[o.type].orEmpty().none { it["id"] == action }) return@authed json(null, HttpStatusCode.BadRequest)
        if (action == "ARM" || action == "DISARM") synchronized(st) { st.armed[o.id] = action == "ARM" }
        println("intellect stand-in: ${user.name} ran $action on ${o.id}")
        s.publish("intellect", gson.toJson(mapOf("objectId" to o.id, "camId" to if (o.type == "CAM") o.id else "",
            "description" to action, "params0" to user.name, "ts" to inTime(core.clock()))))
        json(mapOf("result" to true))
    }
    authed(s, HttpMethod.Get, "Actions/armStates") { json(synchronized(st) { st.armed.toMap() }) }

    // Events
    authed(s, HttpMethod.Get, "Events/events") {
        val id = query("objectId")
        val type = query("type")
        val list = events(st.cameras, time("from", 0), time("to", core.clock()))
            .filter { id.isEmpty() || it.detector.objectId == id || it.camera.id == id }
            .filter { type.isEmpty() || it.detector.description == type }
        json(list.drop((query("offset").toIntOrNull() ?: 0).coerceAtLeast(0)).take(query("count").toIntOrNull() ?: 100).map(::eventJson))
    }

    // Archive (XML) and media
    authed(s, HttpMethod.Get, "Archive/intervals") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val all = core.intervals(st.core.getValue(c), time("from", 0), time("to", core.clock()), (query("threshold").toLongOrNull() ?: 0) * 1000)
        val offset = query("offset").toIntOrNull() ?: 0
        val limit = query("limit").toIntOrNull() ?: 100
        val page = all.drop(offset).take(limit).joinToString("") { "<interval from=\"${inTime(it.first)}\" to=\"${inTime(it.last)}\"/>" }
        xml("<intervals more=\"${all.size > offset + limit}\">$page</intervals>")
    }
    authed(s, HttpMethod.Get, "Archive/depth") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val d = core.depth(st.core.getValue(c))
        xml(if (d == null) "<depth><count>0</count></depth>"
            else "<depth><count>1</count><record from=\"${inTime(d.first)}\" to=\"${inTime(d.last)}\"/></depth>")
    }
    authed(s, HttpMethod.Get, "Archive/frameLive") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        call.respondBytes(Frames.jpeg(c.name, core.clock(), "LIVE", height()), ContentType.Image.JPEG)
    }
    authed(s, HttpMethod.Get, "Archive/frameArchive") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val t = time("time", 0)
        if (core.intervals(st.core.getValue(c), t, t).isEmpty()) return@authed json(null, HttpStatusCode.NotFound)
        val crop = query("bounds").split(",").mapNotNull { it.toFloatOrNull() }.takeIf { it.size == 4 }
        call.respondBytes(Frames.jpeg(c.name, t, "ARCHIVE", height(), crop), ContentType.Image.JPEG)
    }
    authed(s, HttpMethod.Get, "Media/live") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        mjpeg { Frames.jpeg(c.name, core.clock(), "LIVE", height()) }
    }
    authed(s, HttpMethod.Get, "Media/archive") {
        val c = camera(query("camId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val speed = query("speed").toFloatOrNull() ?: 1f
        fun recorded(t: Long) = core.intervals(st.core.getValue(c), t, core.clock()).firstOrNull()?.let { maxOf(it.first, t) }
        var t = recorded(time("time", 0)) ?: return@authed json(null, HttpStatusCode.NotFound)
        mjpeg { i ->
            if (i > 0) t = recorded(t + (200 * speed).toLong()) ?: return@mjpeg null
            Frames.jpeg(c.name, t, "ARCHIVE x$speed", height())
        }
    }

    // Telemetry: pan and tilt add up the moves; a preset sets them
    fun telemetry(id: String) = obj(id)?.takeIf { it.type == "TELEMETRY" }
    // This stub only adds the value to a stored number under the action's name, and nothing moves.
    // A real server would turn the PTZ camera.
    authed(s, HttpMethod.Post, "TelemetryIntl/move") {
        val t = telemetry(query("telemetryId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        synchronized(st) {
            val p = st.positions.getOrPut(t.id) { mutableMapOf() }
            p[query("action")] = (p[query("action")] ?: 0f) + (query("value").toFloatOrNull() ?: 0f)
        }
        call.respondText("<result>ok</result>", ContentType.Application.Xml)
    }
    authed(s, HttpMethod.Get, "TelemetryIntl/presets") {
        val t = telemetry(query("telemetryId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        xml("<presets>" + t.presets.joinToString("") { "<preset id=\"${it.id}\" label=\"${it.label}\"/>" } + "</presets>")
    }
    authed(s, HttpMethod.Post, "TelemetryIntl/presetGo") {
        val t = telemetry(query("telemetryId")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val p = t.presets.firstOrNull { it.id == query("presetId").toIntOrNull() } ?: return@authed json(null, HttpStatusCode.NotFound)
        synchronized(st) { st.positions[t.id] = mutableMapOf("pan" to p.pan, "tilt" to p.tilt) }
        xml("<result>ok</result>")
    }

    // Audio: a 440 Hz tone as 16-bit PCM at 8 kHz, live without end, recorded for the span asked (10 s at most)
    fun mic(id: String) = st.cameras.any { it.micId == id }
    suspend fun RoutingContext.tone(ms: Long?) = call.respondBytesWriter(ContentType.Audio.Any) {
        var sample = 0L
        val end = ms?.let { it * 8 }
        while (end == null || sample < end) {
            val chunk = ByteArray(640)
            for (i in 0 until 320) {
                val v = (sin(2 * Math.PI * 440 * sample++ / 8000) * 8000).toInt()
                chunk[2 * i] = v.toByte(); chunk[2 * i + 1] = (v shr 8).toByte()
            }
            writeFully(chunk)
            flush()
            if (end == null) delay(40)
        }
    }
    authed(s, HttpMethod.Get, "Audio/live") {
        if (!mic(query("micId"))) return@authed json(null, HttpStatusCode.NotFound)
        tone(null)
    }
    authed(s, HttpMethod.Get, "Audio/archive") {
        if (!mic(query("micId"))) return@authed json(null, HttpStatusCode.NotFound)
        tone((time("to", 0) - time("from", 0)).coerceIn(0, 10_000))
    }
    // This stub reads the whole uploaded body and reports only its byte count and the given type.
    // A real server would play the audio on the speaker.
    authed(s, HttpMethod.Post, "Audio/out") {
        if (st.cameras.none { it.speakerId == query("speakerId") }) return@authed json(null, HttpStatusCode.NotFound)
        json(mapOf("received" to call.receiveStream().readBytes().size, "type" to query("type")))
    }
    authed(s, HttpMethod.Post, "Audio/stop") {
        if (!mic(query("micId"))) return@authed json(null, HttpStatusCode.NotFound)
        xml("<result>ok</result>")
    }

    // Push subscriptions: the stand-in sends no push; it keeps what it would send
    fun RoutingContext.subscription(id: String) = synchronized(st) { st.subscriptions[id] }
    authed(s, HttpMethod.Post, "PushNotifications/register") {
        val b = body()
        synchronized(st) { st.subscriptions[b["deviceId"].asString] = PushSubscription(b["token"]?.asString.orEmpty()) }
        json(mapOf("result" to true))
    }
    authed(s, HttpMethod.Post, "PushNotifications/unregister") {
        if (synchronized(st) { st.subscriptions.remove(query("deviceId")) } == null) json(null, HttpStatusCode.NotFound)
        else json(mapOf("result" to true))
    }
    authed(s, HttpMethod.Post, "PushNotifications/test") {
        val sub = subscription(body()["deviceId"]?.asString.orEmpty()) ?: return@authed json(null, HttpStatusCode.NotFound)
        if (core.clock() >= sub.snoozedUntil) synchronized(st) { sub.sent.add("test") }
        json(mapOf("result" to true))
    }
    authed(s, HttpMethod.Post, "PushNotifications/clear") {
        val sub = subscription(body()["deviceId"]?.asString.orEmpty()) ?: return@authed json(null, HttpStatusCode.NotFound)
        synchronized(st) { sub.sent.clear() }
        json(mapOf("result" to true))
    }
    authed(s, HttpMethod.Post, "PushNotifications/snooze") {
        val b = body()
        val sub = subscription(b["deviceId"]?.asString.orEmpty()) ?: return@authed json(null, HttpStatusCode.NotFound)
        sub.snoozedUntil = core.clock() + (b["minutes"]?.asLong ?: 0) * 60_000
        json(mapOf("result" to true))
    }
}
