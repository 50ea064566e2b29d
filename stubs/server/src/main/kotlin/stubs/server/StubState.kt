/*
 * Part of the server stand-in (StubServer.kt): what its data file holds and the state it keeps in memory, with the
 * answers it computes from them (recorded intervals, detector events, alert review, telemetry sessions).
 */
package stubs.server

import com.google.gson.JsonElement
import java.util.Base64
import java.util.UUID

/** The camera records for recordMinutes at the start of every periodMinutes, over the last `days` days. */
class Recording(val days: Int = 7, val periodMinutes: Int = 60, val recordMinutes: Int = 45)

/** A detector that fires every periodSeconds (on multiples of it since the epoch); its events see its plates or persons (ids), in turn.
 * With alert, each of its events raises an alert too. */
class DetectorData(val name: String = "", val type: String = "", val event: String = "", val periodSeconds: Long = 600,
                   val plates: List<String> = emptyList(), val persons: List<String> = emptyList(), val alert: Boolean = false)

class CameraData(
    val device: Int = 0,
    val stream: Int = 0,
    val name: String = "",
    val displayId: String = "",
    val enabled: Boolean = true,
    val armed: Boolean = false,
    val ptz: Boolean = false,
    val groups: List<String> = emptyList(),
    val location: List<Double> = emptyList(),
    val detectors: List<DetectorData> = emptyList(),
    val recording: Recording? = null,
    val access: String = "FULL",
)

class GroupData(val id: String = "", val name: String = "", val groups: List<GroupData> = emptyList())

/** cameras: "device.stream" of each camera in a cell. */
class LayoutData(val id: String = "", val name: String = "", val cameras: List<String> = emptyList())

class MacroData(val id: String = "", val name: String = "")

class UserData(val name: String = "", val password: String = "", val watermark: Boolean = false)

class StubData(
    val server: String = "Server1",
    val version: String = "",
    val license: JsonElement? = null,
    val licenseRestrictions: JsonElement? = null,
    val users: List<UserData> = emptyList(),
    val cameras: List<CameraData> = emptyList(),
    val groups: List<GroupData> = emptyList(),
    val layouts: List<LayoutData> = emptyList(),
    val persons: List<PersonData> = emptyList(),
    val macros: List<MacroData> = emptyList(),
)

class StubCamera(val data: CameraData) {
    val key = "${data.device}.${data.stream}"
    var armed = data.armed
}

class StubEvent(val camera: StubCamera, val detector: Int, val time: Long) {
    private val data = camera.data.detectors[detector]
    private val k = (time / (data.periodSeconds * 1000)).toInt()
    val plate = data.plates.takeIf { it.isNotEmpty() }?.let { it[k % it.size] }
    val person = data.persons.takeIf { it.isNotEmpty() }?.let { it[k % it.size] }
    /** Where its object is in the frame: left, top, right, bottom as fractions. */
    val box = (0.05 + (time / 1000 % 50) / 100.0).let { listOf(it, 0.3, it + 0.3, 0.7) }
}

class StubAlert(val id: String, val camera: StubCamera, val raisedAt: Long, val reason: String) {
    var state = "reaction"
    var reviewer = ""
    var severity = "unclassified"
    var message = ""
}

class TelemetrySession(val id: Int, val priority: Int, var alive: Long)

class StubState(val data: StubData, val clock: () -> Long = System::currentTimeMillis) {
    val cameras = data.cameras.map(::StubCamera)
    val alerts = mutableListOf<StubAlert>()
    val sessions = mutableMapOf<String, TelemetrySession>()
    val presets = mutableMapOf<String, MutableMap<Int, String>>()
    /** Pan, tilt, zoom, focus, iris of each telemetry id. */
    val positions = mutableMapOf<String, FloatArray>()
    val devices = mutableMapOf<String, String>()
    /** The hits of each search started, by its id. */
    val searches = mutableMapOf<String, List<Any>>()
    private var lastSession = 0

    fun user(authorization: String?): UserData? {
        val pair = runCatching {
            String(Base64.getDecoder().decode(authorization!!.removePrefix("Basic ").trim())).split(":", limit = 2)
        }.getOrNull() ?: return null
        return data.users.firstOrNull { it.name == pair[0] && it.password == pair.getOrNull(1) }
    }

    /** Recorded intervals (ms, both ends in) within begin..end, oldest first; gaps shorter than mergeMs are closed. */
    fun intervals(camera: StubCamera, begin: Long, end: Long, mergeMs: Long = 0): List<LongRange> {
        val r = camera.data.recording ?: return emptyList()
        val now = clock()
        val period = r.periodMinutes * 60_000L
        val start = (now - r.days * 86_400_000L) / period * period
        val from = maxOf(minOf(begin, end), start)
        val to = minOf(maxOf(begin, end), now)
        val result = mutableListOf<LongRange>()
        var k = from / period * period
        while (k <= to) {
            val b = maxOf(k, from)
            val e = minOf(k + minOf(r.recordMinutes * 60_000L, period) - 1, to)
            if (b <= e) {
                val last = result.lastOrNull()
                if (last != null && b - last.last <= mergeMs + 1) result[result.size - 1] = last.first..e else result.add(b..e)
            }
            k += period
        }
        return result
    }

    fun depth(camera: StubCamera): LongRange? = intervals(camera, 0, Long.MAX_VALUE).let {
        if (it.isEmpty()) null else it.first().first..it.last().last
    }

    /** The detector events of the cameras within begin..end (either order), newest first. */
    fun events(cameras: List<StubCamera>, begin: Long, end: Long): List<StubEvent> {
        val now = clock()
        val result = mutableListOf<StubEvent>()
        for (camera in cameras.filter { it.data.enabled }) {
            val oldest = now - (camera.data.recording?.days ?: 7) * 86_400_000L
            camera.data.detectors.forEachIndexed { i, d ->
                val period = d.periodSeconds * 1000
                val from = maxOf(minOf(begin, end), oldest)
                val to = minOf(maxOf(begin, end), now)
                var t = (from + period - 1).floorDiv(period) * period
                while (t <= to) {
                    result.add(StubEvent(camera, i, t))
                    t += period
                }
            }
        }
        return result.sortedByDescending { it.time }
    }

    /** The camera's event that sees a person at t (in its first 5 s), if there is one. */
    fun faceAt(camera: StubCamera, t: Long): StubEvent? = camera.data.detectors.withIndex()
        .firstOrNull { (_, d) -> d.persons.isNotEmpty() && t.mod(d.periodSeconds * 1000) < 5000 }
        ?.let { (i, d) -> StubEvent(camera, i, t - t.mod(d.periodSeconds * 1000)) }

    fun raise(camera: StubCamera, reason: String, time: Long = clock()) = synchronized(this) {
        StubAlert(UUID.randomUUID().toString(), camera, time, reason).also { alerts.add(it) }
    }

    /** An alert for each of these events whose detector raises alerts, with the event's type as its reason. */
    fun raiseAlerts(events: List<StubEvent>) = events.map { it to it.camera.data.detectors[it.detector] }
        .filter { it.second.alert }.map { (e, d) -> raise(e.camera, d.event, e.time) }

    // The alerts of the last hour's events, as a server that has been running holds them.
    init { raiseAlerts(events(cameras, clock() - 3_600_000, clock()).reversed()) }

    /** Moves an alert through its review: begin and continue by anyone while it waits for a reaction or by its
     * reviewer, cancel and complete by its reviewer only. False where the step does not apply. */
    fun review(alert: StubAlert, user: String, step: String, severity: String = "", message: String = "") = synchronized(this) {
        val mine = alert.state == "processing" && alert.reviewer == user
        when {
            step == "begin" && (alert.state == "reaction" || mine) -> true.also { alert.state = "processing"; alert.reviewer = user }
            step == "continue" -> mine
            step == "cancel" && mine -> true.also { alert.state = "reaction"; alert.reviewer = "" }
            step == "complete" && mine -> true.also { alert.state = "closed"; alert.severity = severity; alert.message = message }
            else -> false
        }
    }

    /** A new session unless a live one (kept alive within 15 s) has a higher priority: then -1. */
    fun acquire(telemetryId: String, priority: Int): Int = synchronized(this) {
        val now = clock()
        val current = sessions[telemetryId]
        if (current != null && now - current.alive < 15_000 && current.priority > priority) return -1
        TelemetrySession(++lastSession, priority, now).also { sessions[telemetryId] = it }.id
    }

    /** Whether sessionId is the live session of telemetryId; if so it is kept alive. */
    fun session(telemetryId: String, sessionId: Int): Boolean = synchronized(this) {
        val s = sessions[telemetryId]?.takeIf { it.id == sessionId && clock() - it.alive < 15_000 } ?: return false
        s.alive = clock()
        true
    }
}
