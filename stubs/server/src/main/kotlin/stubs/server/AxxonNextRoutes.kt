/*
 * Part of the server stand-in (StubServer.kt): the AxxonNext personality. One route per method of the app's
 * com.pelrafen.api.axxonnext.AxxonNextApi, named "<service>/<method>", arguments as query parameters named like the
 * method's parameters, bodies and answers as JSON with the member names of the app's model classes; times as
 * 20240131T235959.123 (UTC). Ids are host-qualified ("hosts/<server>/DeviceIpint.<n>/SourceEndpoint.video:<s>:0");
 * the trimmed form is accepted too. The events websocket is "Events/websocket": {kind, event} per message.
 * Searches run over the detector events: plates by a pattern with * and ?, faces by the likeness of the image to the
 * picture of each person (Frames.person); macros are those of the data file, each launch an event.
 */
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.imageio.ImageIO

private const val HOSTS = "hosts/"

private fun trim(id: String) = id.removePrefix(HOSTS)

private fun axTime(t: Long): String =
    SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

private val timePattern = Regex("""(\d{4})-?(\d{2})-?(\d{2})T(\d{2}):?(\d{2}):?(\d{2})(?:[.,](\d{1,9}))?Z?""")

private fun parseAxTime(s: String): Long? {
    val v = timePattern.matchEntire(s.trim())?.groupValues ?: return s.toLongOrNull()
    val text = "${v[1]}${v[2]}${v[3]}T${v[4]}${v[5]}${v[6]}.${v[7].padEnd(3, '0').take(3)}"
    return SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text).time
}

fun Route.axxonNext(s: StubServer) {
    val st = s.state
    val host = st.data.server
    fun ap(c: StubCamera) = "$HOSTS$host/DeviceIpint.${c.data.device}/SourceEndpoint.video:${c.data.stream}:0"
    fun streams(c: StubCamera) = listOf(ap(c), ap(c).removeSuffix("0") + "1")
    fun detectorAp(c: StubCamera, i: Int) = "$HOSTS$host/AVDetector.${c.data.device}${c.data.stream}$i/EventSupplier"
    fun telemetryId(c: StubCamera) = "$host/DeviceIpint.${c.data.device}/TelemetryControl.${c.data.stream}"
    val storage = "$host/MultimediaStorage.Main/MultimediaStorage"
    fun camera(id: String) = st.cameras.firstOrNull { c -> streams(c).any { trim(it).equals(trim(id), true) } }
    fun cameraOfTelemetry(id: String) = st.cameras.firstOrNull { it.data.ptz && telemetryId(it) == trim(id) }
    fun RoutingContext.range(b: String, e: String) =
        (parseAxTime(query(b)) ?: 0L) to (parseAxTime(query(e)) ?: st.clock())
    fun push(kind: String, event: Any) = s.publish("axxonnext", gson.toJson(mapOf("kind" to kind, "event" to event)))

    fun feature(continuous: Boolean, auto: Boolean = false) =
        mapOf("isContinous" to continuous, "isRelative" to true, "isAbsolute" to false, "isAuto" to auto)
    fun cameraJson(c: StubCamera) = mapOf(
        "accessPoint" to ap(c), "streamId" to trim(ap(c)), "displayId" to c.data.displayId, "displayName" to c.data.name,
        "isActivated" to true, "enabled" to c.data.enabled, "armState" to if (c.armed) "CS_Arm" else "CS_Disarm",
        "videoStreams" to streams(c).map { mapOf("id" to it) },
        "archives" to listOfNotNull(c.data.recording?.let {
            mapOf("id" to trim(ap(c)), "storageId" to storage, "storageDisplayName" to "Main", "isDefault" to true, "isEmbedded" to false)
        }),
        "camera_access" to c.data.access, "panomorph" to false,
        "latitude" to c.data.location.getOrElse(0) { 0.0 }, "longitude" to c.data.location.getOrElse(1) { 0.0 },
        "azimuth" to c.data.location.getOrElse(2) { 0.0 }, "ipAddress" to "0.0.0.0", "model" to "Stand-in", "vendor" to "stubs",
        "ptzs" to listOfNotNull(if (c.data.ptz) mapOf(
            "id" to HOSTS + telemetryId(c), "isActive" to true, "areaZoom" to true, "pointMove" to true,
            "move" to feature(true), "zoom" to feature(true), "focus" to feature(false, true), "iris" to feature(false, true)) else null),
        "groups" to c.data.groups,
        "detectors" to c.data.detectors.mapIndexed { i, d ->
            mapOf("id" to detectorAp(c, i), "type" to d.type, "isActivated" to true, "displayName" to d.name)
        },
    )
    /** A plate event's text is its plate, others' their detector's name. */
    fun eventJson(e: StubEvent): Map<String, Any?> {
        val d = e.camera.data.detectors[e.detector]
        return mapOf("origin" to detectorAp(e.camera, e.detector), "source" to ap(e.camera), "type" to d.event,
            "timestamp" to axTime(e.time), "text" to (e.plate ?: d.name), "duration" to "00:00:05", "detectorId" to detectorAp(e.camera, e.detector),
            "rectangles" to listOf(listOf("left", "top", "right", "bottom").zip(e.box.map { "$it" }).toMap()),
            "listedInfo" to e.plate?.let { mapOf("plate" to it) })
    }
    fun alertState(a: StubAlert) = mapOf("alertId" to a.id, "name" to trim(ap(a.camera)), "state" to a.state,
        "message" to a.message, "reviewer" to a.reviewer, "severity" to a.severity, "priority" to "medium")
    fun alertJson(a: StubAlert) = mapOf("id" to a.id, "cameraAp" to ap(a.camera), "raisedAt" to axTime(a.raisedAt),
        "reason" to a.reason, "alertState" to alertState(a))
    fun historyJson(a: StubAlert) = mapOf("id" to a.id, "zone" to ap(a.camera), "detectorName" to "", "reasons" to listOf(a.reason),
        "type" to a.reason, "raisedAt" to axTime(a.raisedAt),
        "reaction" to mapOf("message" to a.message, "user" to a.reviewer, "severity" to a.severity, "priority" to "medium"))
    fun statistic(id: String) = if (id.endsWith(":1")) mapOf("width" to 640, "height" to 360, "streamType" to "MJPEG")
    else mapOf("width" to 1280, "height" to 720, "streamType" to "MJPEG")
    fun ptzLabel(c: StubCamera) = st.positions[telemetryId(c)]?.let { p ->
        String.format(Locale.US, "PTZ pan %.2f tilt %.2f zoom %.2f", p[0], p[1], p[2])
    }.orEmpty()

    s.tickers.add { from, to ->
        val events = st.events(st.cameras, from + 1, to).reversed()
        events.forEach { push("AxxonNextDetectorEvent", eventJson(it)) }
        st.raiseAlerts(events).forEach { push("Alert", alertJson(it)) }
    }

    // Configuration
    authed(s, HttpMethod.Get, "Configuration/cameraList") {
        val groups = st.data.groups.flatMap { g -> generateSequence(listOf(g)) { l -> l.flatMap { it.groups }.ifEmpty { null } }.flatten() }
        val group = query("groupId").takeIf { it.isNotEmpty() }?.let { id -> groups.firstOrNull { it.id == id } }
        val inGroup = group?.let { g -> generateSequence(listOf(g)) { l -> l.flatMap { it.groups }.ifEmpty { null } }.flatten().map { it.id }.toSet() }
        json(mapOf("cameras" to st.cameras
            .filter { c -> c.data.name.contains(query("filter"), true) && (inGroup == null || c.data.groups.any { it in inGroup }) }
            .take(query("limit").toIntOrNull() ?: Int.MAX_VALUE)
            .map(::cameraJson)))
    }
    authed(s, HttpMethod.Get, "Configuration/permissions") { user ->
        json(mapOf("list" to mapOf(user.name to mapOf("restrictions" to mapOf("force_username_watermarking" to user.watermark)))))
    }
    authed(s, HttpMethod.Get, "Configuration/detectors") {
        json(mapOf("detectors" to st.cameras.filter { ap(it).startsWith(HOSTS + trim(query("deviceId")) + "/") }
            .flatMap { c -> c.data.detectors.map { mapOf("name" to it.name, "type" to it.type) } }))
    }
    authed(s, HttpMethod.Post, "Configuration/auth2") { user ->
        val request = body().getAsJsonObject("authenticateRequest")
        if (request?.get("login")?.asString != user.name || request.get("password")?.asString != user.password) {
            call.respondText("", status = HttpStatusCode.Unauthorized)
        } else {
            st.devices[query("deviceId")] = user.name
            json(mapOf("result" to true))
        }
    }
    authed(s, HttpMethod.Get, "Configuration/layoutsV0") { json(emptyList<Any>()) }
    authed(s, HttpMethod.Get, "Configuration/layoutsV1") {
        json(mapOf("items" to st.data.layouts.map { l ->
            mapOf("layout" to mapOf("id" to l.id, "display_name" to l.name, "cells" to l.cameras.mapIndexedNotNull { i, key ->
                st.cameras.firstOrNull { it.key == key }?.let { c ->
                    "$i" to mapOf("camera_ap" to ap(c), "video_parameters" to mapOf("default_zoom_info" to mapOf("dewarpEnabled" to false)))
                }
            }.toMap()))
        }))
    }

    // Statistics
    authed(s, HttpMethod.Get, "Statistics/version") {
        val v = st.data.version.split(".").map { it.toIntOrNull() ?: 0 } + listOf(0, 0, 0, 0)
        json(mapOf("major" to v[0], "minor" to v[1], "patch" to v[2], "hotfix" to v[3]))
    }
    authed(s, HttpMethod.Get, "Statistics/license") { json(st.data.license) }
    authed(s, HttpMethod.Get, "Statistics/licenseRestrictions") { json(st.data.licenseRestrictions) }
    authed(s, HttpMethod.Get, "Statistics/hosts") { json(listOf(host)) }
    statistics(s, listOf(host), ::axTime)
    authed(s, HttpMethod.Get, "Statistics/videoSource") {
        val id = query("streamId")
        if (camera(id) == null) json(null, HttpStatusCode.NotFound) else json(statistic(id))
    }
    authed(s, HttpMethod.Get, "Statistics/statistics") {
        json(call.request.queryParameters.getAll("streams").orEmpty().filter { camera(it) != null }.associateWith(::statistic))
    }

    // Groups
    authed(s, HttpMethod.Get, "GroupsApi/tree") { json(mapOf("id" to "", "name" to "", "groups" to st.data.groups)) }

    // Alerts
    fun RoutingContext.history(camera: StubCamera?): List<Any> {
        val (b, e) = range("from", "to")
        return synchronized(st) {
            st.alerts.filter { it.state == "closed" && it.raisedAt in minOf(b, e)..maxOf(b, e) && (camera == null || it.camera == camera) }
        }.sortedByDescending { it.raisedAt }
            .drop(query("offset").toIntOrNull() ?: 0).take(query("count").toIntOrNull() ?: Int.MAX_VALUE).map(::historyJson)
    }
    authed(s, HttpMethod.Get, "Alerts/eventsAlertsAll") { json(mapOf("events" to history(null))) }
    authed(s, HttpMethod.Get, "Alerts/eventsAlerts") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        json(mapOf("events" to history(c)))
    }
    fun active(c: StubCamera?) = synchronized(st) { st.alerts.filter { it.state != "closed" && (c == null || it.camera == c) }.map(::alertJson) }
    authed(s, HttpMethod.Post, "Alerts/getActiveAlerts") { json(mapOf("alerts" to active(camera(body().get("cameraAp")?.asString.orEmpty())))) }
    authed(s, HttpMethod.Post, "Alerts/batchGetActiveAlerts") {
        val parts = st.cameras.joinToString("") { c ->
            "--part\r\nContent-Type: application/json\r\n\r\n${gson.toJson(mapOf("alerts" to active(c)))}\r\n"
        } + "--part--\r\n"
        call.respondText(parts, ContentType.parse("multipart/mixed; boundary=part"))
    }
    authed(s, HttpMethod.Post, "Alerts/raiseAlert") {
        val c = camera(body().get("cameraAp")?.asString.orEmpty()) ?: return@authed json(null, HttpStatusCode.NotFound)
        val alert = st.raise(c, "userAlert")
        push("Alert", alertJson(alert))
        json(mapOf("alertId" to alert.id))
    }
    for (step in listOf("begin", "continue", "cancel", "complete")) {
        authed(s, HttpMethod.Post, "Alerts/${step}Alert") { user ->
            val request = body()
            val alert = synchronized(st) { st.alerts.firstOrNull { it.id == request.get("alertId")?.asString } }
            val severity = request.get("severity")?.asString.orEmpty().removePrefix("SV_").lowercase()
            val message = request.getAsJsonObject("bookmark")?.get("text")?.asString.orEmpty()
            val result = alert != null && st.review(alert, user.name, step, severity, message)
            if (result) push("AlertStateWS", mapOf("alertId" to alert!!.id, "cameraAp" to ap(alert.camera),
                "timestamp" to axTime(st.clock()), "alertState" to alertState(alert)))
            json(mapOf("result" to result))
        }
    }

    // CamerasArming
    authed(s, HttpMethod.Get, "CamerasArming/domainCameras") {
        val items = st.cameras.map { mapOf("accessPoint" to ap(it), "displayName" to it.data.name, "isActivated" to true,
            "enabled" to it.data.enabled, "armed" to it.armed) }
        call.respondText("data: ${gson.toJson(mapOf("items" to items))}\n\n", ContentType.Text.EventStream)
    }
    authed(s, HttpMethod.Post, "CamerasArming/setArmState") {
        val request = body()
        val c = camera(request.get("cameraAp")?.asString.orEmpty())
        val state = request.get("state")?.asString
        val code = when {
            c == null -> 5
            state != "CS_Arm" && state != "CS_Disarm" -> 3
            else -> 0.also { c.armed = state == "CS_Arm"; push("CameraListUpdate", mapOf("cameraAp" to ap(c), "timestamp" to axTime(st.clock()))) }
        }
        json(mapOf("grpcErrorCode" to code))
    }

    // Archive: detector events (from beginTime towards endTime: newest first when beginTime is the later), recorded intervals and depth
    fun RoutingContext.events(cameras: List<StubCamera>): Any {
        val (b, e) = range("beginTime", "endTime")
        val type = query("eventType")
        val detector = query("detectorId")
        return mapOf("events" to st.events(cameras, b, e).let { if (b < e) it.asReversed() else it }.asSequence()
            .filter { type.isEmpty() || it.camera.data.detectors[it.detector].event == type }
            .filter { detector.isEmpty() || trim(detectorAp(it.camera, it.detector)) == trim(detector) }
            .drop(query("pageOffset").toIntOrNull() ?: 0).take(query("pageLimit").toIntOrNull() ?: Int.MAX_VALUE)
            .map(::eventJson).toList())
    }
    authed(s, HttpMethod.Get, "Archive/eventsDetectorsAll") { json(events(st.cameras)) }
    authed(s, HttpMethod.Get, "Archive/eventsDetectors") {
        json(events(query("videoSources").split(",").mapNotNull { camera(it) }))
    }
    authed(s, HttpMethod.Get, "Archive/intervals") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val (b, e) = range("beginTime", "endTime")
        val all = st.intervals(c, b, e, (query("scale").toLongOrNull() ?: 0) * 1000).reversed()
        val limit = query("limit").toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        json(mapOf("intervals" to all.take(limit).map { mapOf("begin" to axTime(it.first), "end" to axTime(it.last)) },
            "more" to (all.size > limit)))
    }
    authed(s, HttpMethod.Get, "Archive/depth") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        json(st.depth(c)?.let { mapOf("begin" to axTime(it.first), "end" to axTime(it.last)) } ?: emptyMap<String, String>())
    }

    authed(s, HttpMethod.Get, "Archive/frames") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val (b, e) = range("beginTime", "endTime")
        val starts = st.intervals(c, 0, Long.MAX_VALUE).map { it.first }.filter { it in minOf(b, e)..maxOf(b, e) }
        val start = if ((query("step").toLongOrNull() ?: 1) >= 0) starts.firstOrNull { it > b } else starts.lastOrNull { it < b }
        json(start?.let { mapOf("begin" to axTime(it), "end" to axTime(it)) } ?: emptyMap<String, String>())
    }

    // TelemetryNext: a command needs the live session of the telemetry id, else 409
    fun telemetry(method: String, handler: suspend RoutingContext.(position: FloatArray) -> Any?) =
        authed(s, HttpMethod.Post, "TelemetryNext/$method") {
            val id = trim(query("telemetryId"))
            if (cameraOfTelemetry(id) == null) return@authed json(null, HttpStatusCode.NotFound)
            if (!st.session(id, query("sessionId").toIntOrNull() ?: -1)) return@authed json(null, HttpStatusCode.Conflict)
            json(handler(synchronized(st) { st.positions.getOrPut(id) { floatArrayOf(0f, 0f, 1f, 0.5f, 0.5f) } }) ?: mapOf("result" to true))
        }
    fun RoutingContext.f(name: String) = query(name).toFloatOrNull() ?: 0f
    authed(s, HttpMethod.Post, "TelemetryNext/sessionAcquire") {
        val id = trim(query("telemetryId"))
        if (cameraOfTelemetry(id) == null) return@authed json(null, HttpStatusCode.NotFound)
        json(mapOf("sessionId" to st.acquire(id, query("priority").toIntOrNull() ?: 0)))
    }
    telemetry("sessionKeepalive") { null }
    telemetry("moveDOF") { p ->
        val i = listOf("pan", "tilt", "zoom", "focus", "iris").indexOf(query("dimension")).takeIf { it >= 2 } ?: return@telemetry mapOf("result" to false)
        p[i] = if (query("mode") == "absolute") f("value") else p[i] + f("value")
        null
    }
    telemetry("movePanTilt") { p ->
        if (query("mode") == "absolute") { p[0] = f("pan"); p[1] = f("tilt") } else { p[0] += f("pan"); p[1] += f("tilt") }
        null
    }
    telemetry("moveToPoint") { p -> p[0] += f("x") - 0.5f; p[1] += f("y") - 0.5f; null }
    telemetry("areaZoom") { p ->
        p[0] += f("x") + f("w") / 2 - 0.5f; p[1] += f("y") + f("h") / 2 - 0.5f
        p[2] *= 1 / maxOf(f("w"), f("h"), 0.01f); null
    }
    telemetry("auto") { null }
    telemetry("presetGo") { p ->
        val saved = st.presets[trim(query("telemetryId"))]?.get(query("presetId").toIntOrNull())
            ?: return@telemetry mapOf("result" to false)
        saved.split(";").drop(1).map { it.toFloat() }.forEachIndexed { i, v -> p[i] = v }
        null
    }
    telemetry("presetSet") { p ->
        st.presets.getOrPut(trim(query("telemetryId"))) { sortedMapOf() }[query("presetId").toIntOrNull() ?: 0] =
            query("label") + ";" + p.joinToString(";"); null
    }
    telemetry("presetRemove") { st.presets[trim(query("telemetryId"))]?.remove(query("presetId").toIntOrNull()); null }
    authed(s, HttpMethod.Get, "TelemetryNext/presetInfo") {
        json(st.presets[trim(query("telemetryId"))].orEmpty().mapValues { it.value.substringBefore(";") })
    }

    // Media: live and archive video as MJPEG, snapshots as JPEG; a face event's person in its box
    fun RoutingContext.height() = query("height").toIntOrNull() ?: 0
    fun face(c: StubCamera, t: Long) = st.faceAt(c, t)?.let { e -> st.data.persons.firstOrNull { it.id == e.person }?.let { it.name to e.box } }
    authed(s, HttpMethod.Get, "Media/live") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        mjpeg { st.clock().let { t -> Frames.jpeg(c.data.name, t, "LIVE " + ptzLabel(c), height(), face = face(c, t)) } }
    }
    authed(s, HttpMethod.Get, "Media/frameLive") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val t = st.clock()
        call.respondBytes(Frames.jpeg(c.data.name, t, "LIVE " + ptzLabel(c), height(), face = face(c, t)), ContentType.Image.JPEG)
    }
    /** The recorded time at or after t, or null where nothing is recorded from t on. */
    fun recorded(c: StubCamera, t: Long) = st.intervals(c, t, st.clock()).firstOrNull()?.let { maxOf(it.first, t) }
    authed(s, HttpMethod.Get, "Media/archive") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val speed = query("speed").toFloatOrNull() ?: 1f
        var t = recorded(c, parseAxTime(query("time")) ?: 0) ?: return@authed json(null, HttpStatusCode.NotFound)
        mjpeg { i ->
            if (i > 0) t = recorded(c, t + (200 * speed).toLong()) ?: return@mjpeg null
            Frames.jpeg(c.data.name, t, "ARCHIVE x$speed", height(), face = face(c, t))
        }
    }
    authed(s, HttpMethod.Get, "Media/frameArchive") {
        val c = camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound)
        val t = parseAxTime(query("time")) ?: 0
        if (st.intervals(c, t, t).isEmpty()) return@authed json(null, HttpStatusCode.NotFound)
        val crop = query("bounds").split(",").mapNotNull { it.toFloatOrNull() }.takeIf { it.size == 4 }
        call.respondBytes(Frames.jpeg(c.data.name, t, "ARCHIVE", height(), crop, face(c, t)), ContentType.Image.JPEG)
    }

    // Search: hits of the detector events in beginTime..endTime, kept under the id a start answers
    fun started(hits: List<Any>) = UUID.randomUUID().toString().also { synchronized(st) { st.searches[it] = hits } }
    fun hit(e: StubEvent, accuracy: Float): Any =
        mapOf("origin" to ap(e.camera), "timestamp" to axTime(e.time), "accuracy" to accuracy, "plates" to listOfNotNull(e.plate),
            "position" to listOf("left", "top", "right", "bottom").zip(e.box.map { it.toFloat() }).toMap())
    authed(s, HttpMethod.Post, "Search/searchPlate") {
        val (b, e) = range("beginTime", "endTime")
        val cameras = if (query("cameraAp").isEmpty()) st.cameras
            else listOf(camera(query("cameraAp")) ?: return@authed json(null, HttpStatusCode.NotFound))
        val pattern = Regex(query("plate").map { if (it == '*') ".*" else if (it == '?') "." else Regex.escape("$it") }.joinToString(""),
            RegexOption.IGNORE_CASE)
        json(mapOf("searchId" to started(st.events(cameras, b, e).filter { it.plate != null && pattern.matches(it.plate) }.map { hit(it, 1f) })))
    }
    authed(s, HttpMethod.Post, "Search/searchFace") {
        val request = body()
        val image = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(request["image"].asString))) }.getOrNull()
            ?: return@authed json(null, HttpStatusCode.BadRequest)
        val aps = request.getAsJsonArray("cameraAps")?.map { it.asString }.orEmpty()
        val cameras = aps.map { camera(it) ?: return@authed json(null, HttpStatusCode.NotFound) }.ifEmpty { st.cameras }
        val similarity = st.data.persons.associate { it.id to Frames.similarity(image, Frames.person(it.name)) }
        val threshold = request["threshold"]?.asFloat ?: 0.5f
        val begin = parseAxTime(request["beginTime"]?.asString.orEmpty()) ?: 0
        val hits = st.events(cameras, begin, parseAxTime(request["endTime"]?.asString.orEmpty()) ?: st.clock())
            .filter { it.person != null && (similarity[it.person] ?: 0f) >= threshold }.map { hit(it, similarity.getValue(it.person!!)) }
        json(mapOf("searchId" to started(hits)))
    }
    authed(s, HttpMethod.Get, "Search/searchResult") {
        val hits = synchronized(st) { st.searches[query("searchId")] } ?: return@authed json(null, HttpStatusCode.NotFound)
        json(mapOf("hits" to hits.take(query("limit").toIntOrNull() ?: Int.MAX_VALUE), "complete" to true))
    }

    // Macros: a launch is an event over the websocket (and, as a command, in the audit log)
    authed(s, HttpMethod.Get, "Macros/macros") { json(mapOf("macros" to st.data.macros)) }
    authed(s, HttpMethod.Post, "Macros/launch") { user ->
        val macro = st.data.macros.firstOrNull { it.id == query("macroId") } ?: return@authed json(null, HttpStatusCode.NotFound)
        push("AxxonNextDetectorEvent", mapOf("origin" to "$HOSTS$host/Macro.${macro.id}", "source" to "", "type" to "macroLaunched",
            "timestamp" to axTime(st.clock()), "text" to "${macro.name} (${user.name})"))
        json(mapOf("result" to true))
    }

    // Events: camera states, then the websocket
    authed(s, HttpMethod.Post, "Events/requestCameraStates") {
        json(body().getAsJsonArray("includeCameraIds")?.mapNotNull { id -> camera(id.asString) }.orEmpty().map {
            mapOf("cameraAp" to ap(it), "timestamp" to axTime(st.clock()), "state" to if (it.data.enabled) "Online" else "Lost")
        })
    }
    pushSocket(s, "Events/websocket", "axxonnext")
}
