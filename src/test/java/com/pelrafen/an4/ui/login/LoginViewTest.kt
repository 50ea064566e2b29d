/*
 * Robolectric tests of the login screen covering direct server login, demo, QR scan, cloud email
 * login with emailed or app codes, TV pairing and Google sign-in. Three StubServers (AxxonNext,
 * Intellect and a cloud) start once per class and are shared by all tests. The cloud's CloudState
 * maps server kinds to the other two URLs and reads its time from the mutable `now`, so a test can
 * move the clock. Each test calls show, which sets prefs and the demo feature, resets the
 * backstack to Login and hosts LoginView with a registry that hands launches to the test's
 * `answer`. Results are read from the database, prefs and backstack, and Screens.end closes the
 * screen after every test.
 */
package com.pelrafen.an4.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.bumble.appyx.components.backstack.BackStack
import com.google.android.gms.tasks.Tasks
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.ScanContract
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.NSDmanager
import com.pelrafen.model.ServerKind
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.google.googleAccount
import stubs.server.CloudState
import stubs.server.StubServer
import stubs.server.cloudServer
import stubs.server.intellectServer
import stubs.server.totp
import java.net.ServerSocket

/** The login screen (LoginView driving LoginModel) against the server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class LoginViewTest {
    companion object {
        lateinit var axxon: StubServer
        lateinit var intellect: StubServer
        lateinit var cloud: StubServer
        /**
         * The cloud's clock in ms, shared by the class. The authenticator test moves it forward
         * and nothing resets it, so tests run after that one see the later time.
         */
        var now = System.currentTimeMillis()
        lateinit var cloudState: CloudState

        @BeforeClass @JvmStatic
        fun start() {
            axxon = StubServer().start()
            intellect = intellectServer().start()
            // The clock lambda reads now on every call, so changes to now reach the cloud at once.
            cloudState = CloudState(mapOf("AxxonNext" to axxon.url, "Intellect" to intellect.url), clock = { now })
            cloud = cloudServer(cloudState).start()
        }

        @AfterClass @JvmStatic
        fun stop() = listOf(axxon, intellect, cloud).forEach { it.stop() }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** What the host answers a launcher (the QR scanner, Google's account picker). */
    private var answer: ActivityResultRegistry.(Int, ActivityResultContract<*, *>) -> Unit = { _, _ -> }
    /**
     * Launches go to answer instead of starting an activity. The default does nothing, so a
     * launcher gets no result unless the test sets answer before the click.
     */
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) =
            answer(requestCode, contract)
    }
    /**
     * A getter, so every use reaches App.component's database at that moment.
     */
    private val db get() = App.component.db()

    @After
    fun close() = Screens.end()

    private fun show(tv: Boolean = false, demo: String = "") {
        // Set before each show so cloud login goes to this class's cloud server; tvMode chooses
        // the TV pairing screen.
        App.component.prefs().apply { cloudUrl = cloud.url; tvMode = tv }
        // commit writes synchronously, so the demo URL is stored before LoginView reads the
        // features; an empty string is the default.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("features", 0).edit()
            .putString("demo_server_urls", demo).commit()
        App.backstack = BackStack(NavTarget.Login())
        // Provided through LocalActivityResultRegistryOwner, so the launchers LoginView creates
        // register with registry and reach answer.
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = registry }
        Screens.show {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { LoginView(false) }
        }
    }

    // By the node's click action: a tap at the node's place can miss it while an answer moves the form under it.
    private fun click(text: String) = waitFor(text).let { rule.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Replacement overwrites the whole field, so a second directLogin replaces the first one's
     * entries rather than adding to them.
     */
    private fun type(field: String, text: String) = waitFor(field).let { rule.onNodeWithText(field).performScrollTo().performTextReplacement(text) }
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // waitForIdle after every check lets Compose settle. check throws IllegalStateException
        // once 20 s have passed.
        while (!condition().also { rule.waitForIdle() }) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
    /**
     * Substring matching lets a message whose ending changes, such as a countdown, match by its
     * start.
     */
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The stack must be exactly one Profile(true), so the login replaced the Login target instead
     * of being pushed over it.
     */
    private fun profileOpened() = until { App.backstack!!.elements.value.all == listOf(NavTarget.Profile(true)) }

    private fun directLogin(url: String, user: String, password: String) {
        type("Server URL", url)
        type("Username", user)
        type("Password", password)
        click("Log in")
    }

    @Test
    fun `direct login to AxxonNext and to Intellect stores each server and opens the profile`() {
        show()
        // The form starts in cloud mode (the cloud tests type Email at once); Server switches it
        // to direct server login.
        click("Server")
        directLogin(axxon.url, "root", "root")
        profileOpened()
        // There is no second click on Server, because the form stays in server mode when the
        // backstack is reset.
        App.backstack = BackStack(NavTarget.Login())
        directLogin(intellect.url, "root", "root")
        profileOpened()
        // Both logins are stored in order, and the last one becomes the selected server.
        assertEquals(listOf(ServerKind.AxxonNext, ServerKind.Intellect), db.servers().get().map { it.kind })
        assertEquals(db.servers().get().last().id, App.component.prefs().serverId)
    }

    @Test
    fun `direct login shows an empty password, a wrong password and an unreachable address`() {
        show()
        click("Server")
        type("Server URL", axxon.url)
        type("Username", "root")
        // The IME action on the empty password field submits the form, which must answer with the
        // empty-password message.
        rule.onNodeWithText("Password").performScrollTo().performImeAction()
        waitFor("Enter the password")
        directLogin(axxon.url, "root", "wrong")
        waitFor("Wrong username or password")
        // The socket is closed by use, so nothing listens on that port and the connection is
        // refused.
        val closed = ServerSocket(0).use { it.localPort }
        directLogin("http://127.0.0.1:$closed/", "root", "root")
        waitFor("Could not connect to the server")
        // None of the three failures may leave a stored server.
        assertEquals(emptyList<Any>(), db.servers().get())
    }

    @Test
    fun `demo login logs in to the demo server of the features`() {
        // The credentials travel in the URL's user part and the name in the #name= fragment.
        show(demo = axxon.url.replace("://", "://root:root@") + "#name=Demo")
        click("Server")
        click("Demo")
        profileOpened()
        assertEquals("Demo", db.servers().get().single().name)
    }

    @Test
    fun `a scanned QR code fills the form and logs in`() {
        // Only the ScanContract launch is answered, with a URL that carries operator credentials
        // as the scanned text.
        answer = { code, contract ->
            if (contract is ScanContract) dispatchResult(code, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, axxon.url.replace("://", "://operator:operator@")))
        }
        show()
        click("Server")
        click("Scan QR code")
        profileOpened()
        // The stored username comes from the scanned URL, not from the form.
        assertEquals("operator", db.servers().get().single().username)
    }

    @Test
    fun `cloud login with email and password stores the account`() {
        show()
        type("Email", "user@example.com")
        type("Password", "secret")
        click("Log in")
        profileOpened()
        assertEquals("user@example.com", db.accounts().get(App.component.prefs().cloudAccountId)?.username)
    }

    @Test
    fun `cloud login keeps the address typed without a scheme with the scheme it adds`() {
        show()
        // cloud.url starts with http, so the address typed has no scheme. The app adds https,
        // which this plain-http server does not answer, hence the connect error below.
        val address = cloud.url.removePrefix("http://")
        type("Cloud server URL", address)
        type("Email", "user@example.com")
        type("Password", "secret")
        click("Log in")
        waitFor("Could not connect to the server")
        assertEquals("https://$address", App.component.prefs().cloudUrl)
        assertEquals("https://$address", App.component.cloudClient.url)
    }

    @Test
    fun `cloud login with an emailed code refuses a wrong one, then takes the code pasted`() {
        show()
        type("Email", "otp@example.com")
        type("Password", "secret")
        click("Log in")
        waitFor("Enter the code we sent to your email")
        // The stub keeps the code it emailed to each address in codes.
        val code = cloudState.codes.getValue("otp@example.com")
        // Picks a code that is sure to be wrong: 000000 unless that is the real code, otherwise
        // 111111.
        type("Code", if (code == "000000") "111111" else "000000")
        // One wrong code leaves 2 attempts, so three are allowed in all.
        waitFor("Attempts left: 2")
        click("Clear")
        (ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
            .setPrimaryClip(android.content.ClipData.newPlainText("", "Your code: $code"))
        click("Paste")
        profileOpened()
    }

    @Test
    fun `cloud login with the authenticator, three wrong codes start the retry countdown`() {
        show()
        type("Email", "otp@example.com")
        type("Password", "secret")
        click("Log in")
        click("Use a code from Microsoft Authenticator")
        repeat(3) { i ->
            type("Code", "00000$i".takeIf { it != totp("stand-in-authenticator-key", now) } ?: "99999$i")
            rule.waitForIdle()
        }
        waitFor("Too many attempts. Try again in")
        // Moving the clock ends the wait, and the code typed later is computed for the new time.
        now += 61_000
        // Returning to the login form requires the password again before the code step.
        click("Back to login")
        type("Password", "secret")
        click("Log in")
        click("Use a code from Microsoft Authenticator")
        type("Code", totp("stand-in-authenticator-key", now))
        profileOpened()
    }

    @Test
    fun `TV login takes the server the phone posts beside the port it announces`() {
        show(tv = true)
        waitFor("Connect your phone to the same network as this TV")
        val nsd = ApplicationProvider.getApplicationContext<Context>().getSystemService(NsdManager::class.java)
        val announced = shadowOf(nsd).run {
            // The shadow finds the registration listener for a service with the name and type the
            // app registers under, and from it the announced port.
            getRegisteredServiceInfo(getRegistrationListener(NsdServiceInfo().apply { serviceName = "an4 TV"; serviceType = NSDmanager.SERVICE_TYPE }))!!
        }
        // The TV's receiver listens one port above the announced one.
        fun post(json: String) = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:${announced.port + 1}/")
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().close()
        post("""{"local":{"name":"Hall","user":"root","pasw":"root","license":"4.6.8.0","time":1,"url":"${axxon.url}","kind":"AxxonNext"}}""")
        profileOpened()
        assertEquals("Hall", db.servers().get(App.component.prefs().serverId)?.name)
        // a cloud account: the TV's cloud client takes it, so its domains answer
        val tokens = cloudState.tokens("user@example.com", "AxxonNet")
        post("""{"cloud":{"url":"${cloud.url}","username":"user@example.com","accessToken":"${tokens["accessToken"]}","refreshToken":"${tokens["refreshToken"]}"}}""")
        until { db.accounts().get(App.component.prefs().cloudAccountId) != null }
        // Domains that answer prove the cloud client now uses the posted tokens.
        assertEquals(listOf("Home"), runBlocking { App.component.cloudClient.domains() }.map { it.name })
    }

    @Test
    fun `a login in progress is cancelled`() {
        // The socket is held open but never accepts, so the login waits without an answer until it
        // is cancelled.
        ServerSocket(0).use { silent ->
            show()
            click("Server")
            directLogin("http://127.0.0.1:${silent.localPort}/", "root", "root")
            waitFor("Please wait")
            rule.onNodeWithText("Cancel").performClick()
            // Cancelling must remove the progress text.
            until { rule.onAllNodesWithText("Please wait", substring = true).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun `the debug credentials dialog fills the form`() {
        show()
        click("Server")
        // The dialog's fields are empty, so performTextInput fills them.
        click("Credencials")
        rule.onNodeWithText("url").performTextInput(axxon.url)
        rule.onNodeWithText("user").performTextInput("root")
        rule.onNodeWithText("password").performTextInput("root")
        click("Log in")
        profileOpened()
    }

    @Test
    fun `Google sign-in logs in to the cloud with the picked account's token`() {
        // Only the AuthResultContract launch is answered, with a completed Task holding the picked
        // account.
        answer = { code, contract -> if (contract is AuthResultContract) dispatchResult(code, Tasks.forResult(googleAccount("google-1", "otp@example.com"))) }
        show()
        click("Sign in with Google")
        profileOpened()
        assertEquals("Google", db.accounts().get(App.component.prefs().cloudAccountId)?.loginProvider)
    }
}
