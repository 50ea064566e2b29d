/*
 * Part of the server stand-in (StubServer.kt): the cloud account service, a server of its own (cloudServer) with its
 * accounts in cloud.json. One route per method of the app's com.pelrafen.api.cloud.AxxonCloudApi ("User/<method>"),
 * JSON bodies with the member names of the app's model classes. A login with the right password gets tokens, or, where
 * the account has a second factor, a pending login that a one-time password completes: the email code is made when
 * the client asks for it, the authenticator code is the TOTP of the account's secret; both are printed to the log
 * (and kept in CloudState.codes) for the run. Access tokens live tokenSeconds; a refresh token is good once. The
 * domains' servers are the stand-in's own AxxonNext and Intellect servers, at the addresses given to cloudServer.
 * The Google sign-in is not checked: a token for the account's Google id is taken as given.
 */
package stubs.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CloudServerData(val id: Long = 0, val name: String = "", val kind: String = "AxxonNext", val username: String = "", val password: String = "")

class CloudDomainData(val id: Long = 0, val name: String = "", val servers: List<CloudServerData> = emptyList())

/** otp: the second factors ("Email", "Microsoft"); secret: the authenticator's key; google: the Google account id. */
class CloudAccount(
    val username: String = "",
    val password: String = "",
    val otp: List<String> = emptyList(),
    val secret: String = "",
    val google: String = "",
    val domains: List<CloudDomainData> = emptyList(),
)

class CloudData(val tokenSeconds: Long = 300, val accounts: List<CloudAccount> = emptyList())

class PendingLogin(val until: Long) {
    var emailCode = ""
    var attemptsLeft = 3
}

/** servers: the address of the stand-in server of each kind. */
class CloudState(val servers: Map<String, String>, val data: CloudData = loadData("cloud.json"), val clock: () -> Long = System::currentTimeMillis) {
    val pending = mutableMapOf<String, PendingLogin>()
    val lockedUntil = mutableMapOf<String, Long>()
    /** The last one-time password made for each account, as the log shows it. */
    val codes = mutableMapOf<String, String>()
    /** access token -> (account, expiry); refresh token -> account */
    val access = mutableMapOf<String, Pair<String, Long>>()
    val refresh = mutableMapOf<String, String>()

    fun account(name: String) = data.accounts.firstOrNull { it.username.equals(name, true) }

    fun tokens(username: String, provider: String) = synchronized(this) {
        val a = UUID.randomUUID().toString()
        val r = UUID.randomUUID().toString()
        access[a] = username to clock() + data.tokenSeconds * 1000
        refresh[r] = username
        mapOf("isSuccess" to true, "loginProvider" to provider, "accessToken" to a, "refreshToken" to r)
    }

    fun log(username: String, kind: String, code: String) {
        codes[username] = code
        println("cloud stand-in: $kind code for $username: $code")
    }
}

/** RFC 6238: the 6-digit code of key for the 30 s step that time falls in. */
fun totp(key: String, time: Long): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 30_000).array())
    val o = h.last().toInt() and 0xf
    val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(n % 1_000_000)
}

/** The cloud stand-in on port (0: a free one). */
fun cloudServer(state: CloudState, port: Int = 0) = StubServer(StubState(StubData(), state.clock), port, listOf({ cloud(state) }, { dashboards(state) }))

fun Route.cloud(st: CloudState) {
    val random = SecureRandom()
    suspend fun RoutingContext.otpError(left: Int, retryAfter: Long) = json(mapOf("values" to mapOf(
        "otpLoginAttemptsLeft" to "$left", "otpLoginRetryAfterSec" to "$retryAfter")), HttpStatusCode.Forbidden)

    post("User/login") {
        val b = body()
        val name = b["username"]?.asString.orEmpty()
        val a = st.account(name)?.takeIf { it.password == b["password"]?.asString } ?: return@post json(null, HttpStatusCode.Unauthorized)
        if (a.otp.isEmpty()) return@post json(st.tokens(a.username, "AxxonNet"))
        val locked = synchronized(st) { st.lockedUntil[a.username] ?: 0 } - st.clock()
        if (locked > 0) return@post otpError(0, (locked + 999) / 1000)
        synchronized(st) { st.pending[a.username] = PendingLogin(st.clock() + 300_000) }
        if ("Microsoft" in a.otp) st.log(a.username, "authenticator", totp(a.secret, st.clock()))
        json(mapOf("isSuccess" to false, "error" to "one-time password required", "otpProviders" to a.otp))
    }
    post("User/otpRequest") {
        val a = st.account(body()["username"]?.asString.orEmpty()) ?: return@post json(null, HttpStatusCode.NotFound)
        val p = synchronized(st) { st.pending[a.username] }?.takeIf { it.until > st.clock() && "Email" in a.otp }
            ?: return@post json(null, HttpStatusCode.Conflict)
        p.emailCode = "%06d".format(random.nextInt(1_000_000))
        st.log(a.username, "email", p.emailCode)
        json(mapOf("result" to true))
    }
    suspend fun RoutingContext.verify(right: (CloudAccount, PendingLogin, String) -> Boolean) {
        val b = body()
        val a = st.account(b["username"]?.asString.orEmpty()) ?: return json(null, HttpStatusCode.Unauthorized)
        val p = synchronized(st) { st.pending[a.username] }?.takeIf { it.until > st.clock() } ?: return json(null, HttpStatusCode.Unauthorized)
        val code = b["code"]?.asString.orEmpty()
        if (code.isNotEmpty() && right(a, p, code)) {
            synchronized(st) { st.pending.remove(a.username) }
            return json(st.tokens(a.username, "AxxonNet"))
        }
        val left = synchronized(st) { --p.attemptsLeft }
        if (left > 0) return otpError(left, 0)
        synchronized(st) { st.pending.remove(a.username); st.lockedUntil[a.username] = st.clock() + 60_000 }
        otpError(0, 60)
    }
    post("User/otpVerifyEmail") { verify { _, p, code -> code == p.emailCode } }
    post("User/otpVerifyMS") { verify { a, _, code -> "Microsoft" in a.otp && code in listOf(st.clock(), st.clock() - 30_000).map { totp(a.secret, it) } } }
    post("User/loginGp") {
        val b = body()
        val a = st.data.accounts.firstOrNull { it.google.isNotEmpty() && it.google == b["clientId"]?.asString }
            ?.takeIf { !b["accessToken"]?.asString.isNullOrEmpty() } ?: return@post json(null, HttpStatusCode.Unauthorized)
        json(st.tokens(a.username, "Google"))
    }
    post("User/refresh") {
        val token = body()["refreshToken"]?.asString
        val name = synchronized(st) { st.refresh.remove(token) } ?: return@post json(null, HttpStatusCode.Unauthorized)
        json(st.tokens(name, "AxxonNet"))
    }
    get("User/domains") {
        val token = call.request.headers["Authorization"].orEmpty().removePrefix("Bearer ").trim()
        val (name, until) = synchronized(st) { st.access[token] } ?: return@get json(null, HttpStatusCode.Unauthorized)
        if (until <= st.clock()) return@get json(null, HttpStatusCode.Unauthorized)
        json(st.account(name)!!.domains.map { d ->
            mapOf("id" to d.id, "name" to d.name, "servers" to d.servers.map {
                mapOf("id" to it.id, "name" to it.name, "kind" to it.kind, "url" to st.servers[it.kind].orEmpty(),
                    "username" to it.username, "password" to it.password)
            })
        })
    }
}
