/*
 * Part of the server stand-in (StubServer.kt): what the app's smaller screens call beyond the other personalities.
 * AxxonNext (joined in StubServer's default personalities): the audit log, each command (POST) a user of the data file
 * made with success, kept as it comes; "Archive/eventsAudit" lists it newest first within beginTime..endTime, paged.
 * Intellect (joined in intellectServer): "Barcode/send" takes a scanned code and its tags and raises an event of it
 * on the events websocket. Cloud (joined in cloudServer): "Dashboards/dashboards" answers the dashboards of the
 * token's account (dashboards.json), each widget's value computed now from the cloud state by its metric: servers
 * and domains of the account, its live sessions, its logins (tokens issued) in each 10 minutes of the last hour.
 */
package stubs.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.hooks.ResponseSent
import io.ktor.server.application.install
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private fun auditTime(t: Long): String =
    SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(t))

private fun parseAuditTime(s: String): Long? = runCatching {
    SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(s)!!.time
}.getOrNull()

class AuditEntry(val time: Long, val user: String, val action: String, val target: String)

fun Route.axxonNextScreens(s: StubServer) {
    val audit = mutableListOf<AuditEntry>()
    install(createRouteScopedPlugin("Audit") {
        on(ResponseSent) { call ->
            val user = s.state.user(call.request.headers[HttpHeaders.Authorization]) ?: return@on
            if (call.request.httpMethod == HttpMethod.Post && call.response.status()?.isSuccess() == true) synchronized(audit) {
                audit.add(AuditEntry(s.state.clock(), user.name, call.request.path().removePrefix("/"), call.request.queryString()))
            }
        }
    })
    authed(s, HttpMethod.Get, "Archive/eventsAudit") {
        val begin = parseAuditTime(query("beginTime")) ?: 0L
        val end = parseAuditTime(query("endTime")) ?: s.state.clock()
        json(mapOf("events" to synchronized(audit) { audit.filter { it.time in minOf(begin, end)..maxOf(begin, end) } }.reversed()
            .drop(query("pageOffset").toIntOrNull() ?: 0).take(query("pageLimit").toIntOrNull() ?: Int.MAX_VALUE)
            .map { mapOf("timestamp" to auditTime(it.time), "user" to it.user, "action" to it.action, "target" to it.target) }))
    }
}

fun Route.intellectScreens(s: StubServer) {
    authed(s, HttpMethod.Post, "Barcode/send") { user ->
        val code = query("code").ifEmpty { return@authed json(null, HttpStatusCode.BadRequest) }
        val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        println("intellect stand-in: ${user.name} sent barcode $code (tags: ${query("tags")})")
        s.publish("intellect", gson.toJson(mapOf("objectId" to "BARCODE", "camId" to "", "description" to "Barcode",
            "params0" to code, "params1" to query("tags"), "params2" to user.name, "ts" to time.format(Date(s.state.clock())))))
        json(mapOf("result" to true))
    }
}

class WidgetData(val id: String = "", val title: String = "", val type: String = "value", val metric: String = "",
                 val color: String = "#1e88e5", val unit: String = "", val widgets: List<WidgetData> = emptyList())

class DashboardData(val id: String = "", val name: String = "", val icon: String = "", val columns: Int = 2,
                    val widgets: List<WidgetData> = emptyList())

class DashboardsData(val accounts: Map<String, List<DashboardData>> = emptyMap())

fun Route.dashboards(st: CloudState, data: DashboardsData = loadData("dashboards.json")) {
    fun widget(w: WidgetData, account: CloudAccount): Map<String, Any> {
        val now = st.clock()
        val issued = synchronized(st) { st.access.values.filter { it.first == account.username }.map { it.second - st.data.tokenSeconds * 1000 } }
        val servers = account.domains.flatMap { d -> d.servers.map { listOf(d.name, it.name, it.kind) } }
        val metric: Map<String, Any> = when (w.metric) {
            "servers" -> mapOf("value" to "${servers.size}", "header" to listOf("Domain", "Server", "Kind"), "rows" to servers)
            "domains" -> mapOf("value" to "${account.domains.size}")
            "sessions" -> mapOf("value" to "${synchronized(st) { st.access.values.count { it.first == account.username && it.second > now } }}")
            "logins" -> mapOf("curves" to listOf(mapOf("name" to "Logins", "points" to (5 downTo 0).map { k ->
                issued.count { it in now - (k + 1) * 600_000 until now - k * 600_000 }.toFloat()
            })))
            else -> emptyMap()
        }
        return metric + mapOf("id" to w.id, "title" to w.title, "type" to w.type, "style" to mapOf("color" to w.color, "unit" to w.unit),
            "widgets" to w.widgets.map { widget(it, account) })
    }
    get("Dashboards/dashboards") {
        val token = call.request.headers["Authorization"].orEmpty().removePrefix("Bearer ").trim()
        val (name, until) = synchronized(st) { st.access[token] } ?: return@get json(null, HttpStatusCode.Unauthorized)
        if (until <= st.clock()) return@get json(null, HttpStatusCode.Unauthorized)
        val account = st.account(name)!!
        json(data.accounts[account.username].orEmpty().map { d ->
            mapOf("id" to d.id, "name" to d.name, "icon" to d.icon, "layout" to mapOf("columns" to d.columns),
                "widgets" to d.widgets.map { widget(it, account) })
        })
    }
}
