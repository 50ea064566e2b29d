/*
 * Robolectric tests that launch MainActivity itself and check login and profile navigation, the
 * grid's next camera, the side rail, denied access and logout, deep links and push extras, a
 * shared image, TV authorisation found over NSD, and a crash report. One StubServer serves the
 * whole class. Most tests store a server row first, so the activity starts logged in. Navigation
 * is checked through App.backstack's elements, and until drains the main looper inside
 * rule.waitUntil. The launched controller is kept so that newIntent can reach the activity and
 * Screens.end can close it after each test.
 */
package com.pelrafen.an4.ui.main

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.MyHttpServer
import com.pelrafen.an4.utils.NSDmanager
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.ServerKind
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/** The program from its start (MainActivity) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        lateinit var axxon: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            axxon = StubServer().start()
        }

        @AfterClass @JvmStatic
        fun stop() = axxon.stop()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private var activity: ActivityController<MainActivity>? = null

    /**
     * listOfNotNull passes no activity when a test never called launch.
     */
    @After
    fun close() = Screens.end(*listOfNotNull(activity?.get()).toTypedArray())

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // setClass points the intent at MainActivity whatever its action, and setup brings the
        // activity to resumed.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)).setup()
    }

    /**
     * Stored and made the current server, so the activity opens logged in; the new row's id is
     * returned for targets that name it.
     */
    private fun storeServer(): Long = App.component.db().servers()
        .put(Prefs.SERVER("Office", "root", "root", "4.6.8.0", 0, axxon.url, ServerKind.AxxonNext))
        .also { App.component.prefs().serverId = it }

    /**
     * Navigation and NSD callbacks run on the main looper, so it is drained before every check;
     * the wait times out after 15 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The stack's last element is the screen on top.
     */
    private fun top() = App.backstack!!.elements.value.all.last()

    /** A row of the profile's scrolling list (the bottom bar may hold the same name). */
    private fun clickRow(text: String) {
        // Only nodes under a scrollable ancestor match, which leaves out a bottom-bar tab with the
        // same label; the first match is clicked.
        val row = hasText(text) and hasAnyAncestor(hasScrollAction())
        until { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(row)[0].performScrollTo().performClick()
    }

    @Test
    fun `a login opens the profile and each of its items opens its screen`() {
        launch()
        rule.onNodeWithText("Server").performClick()
        rule.onNodeWithText("Server URL").performTextReplacement(axxon.url)
        rule.onNodeWithText("Username").performTextReplacement("root")
        rule.onNodeWithText("Password").performTextReplacement("root")
        rule.onNodeWithText("Log in").performScrollTo().performClick()
        until { top() == NavTarget.Profile(true) }
        waitFor(axxon.url)
        for (name in listOf("Statistics", "Bookmarks", "Server information")) {
            clickRow(name)
            until { top() !is NavTarget.Profile }
            // Each row must push a target whose name resource is the row's own label.
            assertEquals(name, ApplicationProvider.getApplicationContext<App>().getString(top().name))
            rule.waitForIdle()
            // Popping returns to the profile before the next row is tried.
            App.backstack!!.pop()
            until { top() is NavTarget.Profile }
        }
        for (bar in listOf(NavTarget.Events(), NavTarget.Alerts(), NavTarget.Profile())) {
            rule.onAllNodes(tab(bar))[0].performClick()
            // A tab replaces the whole stack, shown when the routes are exactly that one target's
            // route.
            until { App.backstack!!.elements.value.all.map { it.route } == listOf(bar.route) }
        }
        clickRow("Settings")
        until { top() is NavTarget.SettingsScreen }
    }

    /**
     * Requiring the Tab role keeps rows that show the same text from matching.
     */
    private fun tab(target: NavTarget) = hasText(ApplicationProvider.getApplicationContext<App>().getString(target.name)) and
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp")
    fun `a camera opened from the grid opens the grid's next camera by a tap on the phone's button`() {
        storeServer()
        launch()
        rule.onAllNodes(tab(NavTarget.Multicam()))[0].performClick()
        waitFor("Parking")
        // Matched by substring, since the tile's text may hold more than the name.
        rule.onNodeWithText("Entrance", substring = true).performClick()
        until { rule.onAllNodes(hasContentDescription("Next camera")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Next camera").performClick()
        // the grid's next tile by name: Hall left
        until { (top() as? NavTarget.Camera)?.cameraId == "Server1/DeviceIpint.3/SourceEndpoint.video:0:0" }
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp")
    fun `a wide screen navigates by the side rail`() {
        storeServer()
        launch()
        until { rule.onAllNodes(tab(NavTarget.Alerts())).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(tab(NavTarget.Alerts()))[0].performClick()
        until { top() is NavTarget.Alerts }
    }

    @Test
    fun `a screen the server has no part for shows DeniedAccess, logout returns to the login`() {
        storeServer()
        launch()
        clickRow("Floor plans")
        waitFor("You have no access to Floor plans")
        App.backstack!!.pop()
        // Logout is reached from the Account item; afterwards the stack is Login and no server is
        // selected (-1).
        rule.onNodeWithText("Account").performScrollTo().performClick()
        rule.onNodeWithText("Log out").performClick()
        until { top() == NavTarget.Login() }
        assertEquals(-1L, App.component.prefs().serverId)
    }

    @Test
    fun `a deep link opens the camera at its time or live, a push's extras open theirs on a new intent`() {
        val id = storeServer()
        // The scheme is swapped for the app's own with credentials added. The path ends in the
        // camera id and a time, and the query names the archive and the state.
        val link = axxon.url.replace("http://", "pelrafen://root:root@") +
            "archive/media/Server1/DeviceIpint.1/SourceEndpoint.video:0:0/20261214T100000.000?archive=Alpha&state=pause"
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        until { top() is NavTarget.Camera }
        // The expected target takes the camera id from the path, the archive and Pause from the
        // query, and the time in ms.
        assertEquals(
            NavTarget.Camera("Server1/DeviceIpint.1/SourceEndpoint.video:0:0", "Alpha", 1797242400000L, Player.State.Pause, id),
            top()
        )
        // Push extras: the "hosts/" prefix of cameraId does not reach the target, serverId comes
        // as a string, and the camera opens Live.
        activity!!.newIntent(Intent().putExtra("cameraId", "hosts/Server1/DeviceIpint.2").putExtra("serverId", id.toString()))
        until { top() == NavTarget.Camera("Server1/DeviceIpint.2", targetState = Player.State.Live, serverId = id) }
        // a link with neither a time nor a state opens the camera live
        activity!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link.substringBefore("/20261214"))))
        until { top() == NavTarget.Camera("Server1/DeviceIpint.1/SourceEndpoint.video:0:0", serverId = id) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `a shared image opens the face search with it`() {
        storeServer()
        val file = File(ApplicationProvider.getApplicationContext<App>().cacheDir, "face.png")
        // A blank 40x40 PNG is written to the cache directory and shared by its file Uri.
        file.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        launch(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        until { top() is NavTarget.Face }
        // The shared image must reach the target as a non-empty base64 string.
        assertTrue((top() as NavTarget.Face).targetFaceImageBase64.isNotEmpty())
    }

    @Test
    fun `authorising a TV found on the network posts the server to its receiver`() {
        storeServer()
        // Records what each TV's receiver got, keyed by the TV's name.
        val got = mutableMapOf<String, MyHttpServer.Data>()
        launch()
        val nsd = shadowOf(ApplicationProvider.getApplicationContext<App>().getSystemService(NsdManager::class.java))
        // The TVs can only be fed in once the app has started discovery.
        until { nsd.getDiscoveryListeners(NSDmanager.SERVICE_TYPE).orEmpty().isNotEmpty() }
        // two TVs: the one tapped gets the server
        val tvs = listOf("Living room", "Kitchen").map { name ->
            // the app posts to the resolved port + 1: that one is taken free, the resolved one needs no socket
            val port = ServerSocket(0).use { it.localPort } - 1
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = NSDmanager.SERVICE_TYPE }
            // The found and resolved callbacks are called on the app's own listeners, just as a
            // discovery would.
            nsd.getDiscoveryListeners(NSDmanager.SERVICE_TYPE)!![0].onServiceFound(info)
            nsd.getResolveListeners(info)!![0].onServiceResolved(info.apply { host = InetAddress.getLoopbackAddress(); setPort(port) })
            // Each TV's receiver is the port the app will post to.
            MyHttpServer(port + 1) { got[name] = it }.also { it.start() }
        }
        waitFor("Kitchen")
        rule.onNodeWithText("Living room").performScrollTo().performClick()
        until { got.isNotEmpty() }
        // Both receivers are stopped before the asserts, so none stays listening after the test.
        tvs.forEach { it.stop() }
        assertEquals(setOf("Living room"), got.keys)
        assertEquals(axxon.url, got["Living room"]!!.local!!.url)
    }

    @Test
    fun `a crash report in the intent is shown and copied`() {
        // The report travels as the CRASH_REPORT extra of the launch intent.
        launch(Intent().putExtra(BaseActivity.CRASH_REPORT, "java.lang.RuntimeException: Test crash\n\tat Somewhere"))
        waitFor("java.lang.RuntimeException: Test crash")
        rule.onNodeWithText("Copy").performClick()
        val clipboard = ApplicationProvider.getApplicationContext<App>().getSystemService(android.content.ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("java.lang.RuntimeException"))
    }
}
