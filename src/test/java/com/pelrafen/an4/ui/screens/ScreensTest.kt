/*
 * Opens each screen through Screens.show against stub servers that are created fresh for every
 * test, then checks both what the screens list and what reaches the servers. start() builds an
 * AxxonNext-kind stub, an intellect stub and a cloud stub whose state maps those two kinds to
 * their urls. use() registers one stub as the current server. expectPush starts watching a stub's
 * pushes before an action runs, then waits for a match. Every wait idles the main looper before
 * each check and fails after 15 s.
 */
package com.pelrafen.an4.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bumble.appyx.components.backstack.BackStack
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.ui.actions.ActionsView
import com.pelrafen.an4.ui.actions.ObjectActionsModel
import com.pelrafen.an4.ui.audit.AuditView
import com.pelrafen.an4.ui.arm_status.ArmingView
import com.pelrafen.an4.ui.barcode.BarcodeView
import com.pelrafen.an4.ui.barcode.ScanerView
import com.pelrafen.an4.ui.bookmarks.BookmarksView
import com.pelrafen.an4.ui.dashboards.dashboard_dialog.DashboardWidgetView
import com.pelrafen.an4.ui.dashboards.dashboard_screen.DashboardView
import com.pelrafen.an4.ui.dashboards.dashboards_list.DashboardsView
import com.pelrafen.an4.ui.dashboards.widgets.FullscreenWidget
import com.pelrafen.an4.ui.dummy.DeniedAccess
import com.pelrafen.an4.ui.dummy.DummyView
import com.pelrafen.an4.ui.persons.PersonsView
import com.pelrafen.an4.ui.statistics.StatisticsView
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.api.cloud.TokenStorage
import com.pelrafen.model.ArmState
import com.pelrafen.model.ServerKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.server.CloudState
import stubs.server.StubServer
import stubs.server.cloudServer
import stubs.server.intellectServer

/** The screens against the server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Set anew in start() before every test and stopped in close() after it.
     */
    lateinit var axxonNext: StubServer
    lateinit var intellect: StubServer
    lateinit var cloud: StubServer
    lateinit var cloudState: CloudState

    /** The stand-ins are the test's own, so that no connection of an earlier test's clients outlives it. */
    @Before
    fun start() {
        axxonNext = StubServer().start()
        intellect = intellectServer().start()
        // Maps each kind's name to the url of this test's stub, so the cloud points clients at
        // these servers.
        cloudState = CloudState(mapOf("AxxonNext" to axxonNext.url, "Intellect" to intellect.url))
        cloud = cloudServer(cloudState).start()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Makes stub the current server, stored as a login stores it (with its version). */
    private fun use(stub: StubServer, kind: ServerKind) {
        // Each kind is stored with a fixed version, as a login would record it.
        val version = if (kind == ServerKind.Intellect) "4.11.3.3672" else "4.6.8.0"
        App.component.prefs().serverId = App.component.db().servers().put(Prefs.SERVER(kind.name, "root", "root", version, 0, stub.url, kind))
    }

    /**
     * Returns the activity that holds the content; tests use it for setContent and its shadow.
     */
    private fun show(content: @Composable () -> Unit) = Screens.show(content)

    @After
    fun close() {
        Screens.end()
        listOf(axxonNext, intellect, cloud).forEach { it.stop() }
    }

    /**
     * Idles the main looper before each check so that posted work runs; waitUntil throws after 15
     * s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

    /**
     * Substring match, so any node that contains the text counts.
     */
    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Exact-text count, used where a text is expected both in a row and in a message.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Depth-first walk of the view tree: true if this view or any descendant is an instance of
     * type.
     */
    private fun View.holds(type: Class<*>): Boolean = type.isInstance(this) || this is ViewGroup && (0 until childCount).any { getChildAt(it).holds(type) }

    /** Runs action, then waits for a message of stub's events websocket that match accepts. */
    private fun expectPush(stub: StubServer, match: (String) -> Boolean, action: () -> Unit) {
        // UNDISPATCHED runs the collector up to its first suspension at once, so collection of
        // pushes has already begun when action runs. Only the second part of each pair, the
        // message, is matched.
        val got = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { stub.pushes.first { match(it.second) } }
        action()
        // Only completion is awaited; the matching message itself is not returned.
        until { got.isCompleted }
    }

    @Test
    fun `actions list the server's macros and run one, object actions run on the camera`() {
        use(intellect, ServerKind.Intellect)
        show { ActionsView() }
        waitFor("Open gate")
        // The push must name macro 1 together with RUN.
        expectPush(intellect, { "MACRO:1" in it && "RUN" in it }) { rule.onNodeWithText("Open gate").performClick() }
        until { count("Open gate") == 2 } // the row and the message of the run

        // Used without a screen: init loads the actions for camera 1, and the state stays null
        // until they arrive.
        val model = ObjectActionsModel()
        model.init("1")
        until { model.state.value != null }
        // Camera 1's actions, in exactly this order.
        assertEquals(listOf("ARM", "DISARM", "REC"), model.state.value!!.actions.map { it.id() })
        // REC must reach the server as JSON naming REC with camId 1.
        expectPush(intellect, { "\"REC\"" in it && "\"camId\":\"1\"" in it }) { model.execute("REC") }
    }

    @Test
    fun `actions on an AxxonNext server list its macros and launch one, an event of the server`() {
        use(axxonNext, ServerKind.AxxonNext)
        show { ActionsView() }
        waitFor("Lights on")
        // Launching a macro appears as a macroLaunched event that names the macro.
        expectPush(axxonNext, { "macroLaunched" in it && "Lights on" in it }) { rule.onNodeWithText("Lights on").performClick() }
        until { count("Lights on") == 2 } // the row and the message of the launch
    }

    @Test
    fun `arming lists the cameras with their states and a toggle reaches the server`() {
        use(axxonNext, ServerKind.AxxonNext)
        show { ArmingView() }
        waitFor("Parking")
        // Exactly one camera is armed at first.
        assertEquals(1, count("Armed"))
        rule.onNodeWithText("Parking", substring = true).performClick()
        // The tap must arm the stub's second camera, after which the screen shows two Armed
        // labels.
        until { axxonNext.state.cameras[1].armed && count("Armed") == 2 }
    }

    @Test
    fun `persons, statistics and bookmarks list what the server holds`() {
        use(intellect, ServerKind.Intellect)
        show { PersonsView() }
        waitFor("Ann")
        waitFor("Bob")

        // use() switches the current server between screens within one test.
        use(axxonNext, ServerKind.AxxonNext)
        show { StatisticsView() }
        waitFor("1280x720 MJPEG")
        waitFor("640x360 MJPEG")

        // Raises an alert, then reviews it in two steps, begin and then complete with alarm and a
        // note, so a bookmark exists; both calls must succeed.
        val alert = axxonNext.state.raise(axxonNext.state.cameras[0], "userAlert")
        assertTrue(axxonNext.state.review(alert, "root", "begin") && axxonNext.state.review(alert, "root", "complete", "alarm", "Gate left open"))
        show { BookmarksView() }
        waitFor("Gate left open")
        waitFor("Entrance · root")
    }

    @Test
    fun `a scanned barcode is sent with the tags, the scanner screen shows the camera`() {
        use(intellect, ServerKind.Intellect)
        // Stored tags that must be sent together with the scanned code.
        App.component.prefs().barcodeTags = "dock 3"
        val activity = show { BarcodeView() }
        rule.onNodeWithText("Scan").performClick()
        // The Scan tap starts an activity for a result; the shadow hands back its intent.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        expectPush(intellect, { "4601234567890" in it && "dock 3" in it }) {
            // Returning a result for that same intent acts as a scan of this code, which must
            // reach the server with the tags.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "4601234567890"))
        }
        waitFor("Sent")

        // Camera permission is granted before the scanner screen opens, then the wait lasts until
        // a DecoratedBarcodeView is in its window.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val scaner = show { ScanerView() }
        until { scaner.window.decorView.holds(DecoratedBarcodeView::class.java) }
    }

    @Test
    fun `dashboards list the account's, show their widgets refreshed, a group and a widget whole`() = runBlocking {
        val client = App.component.cloudClient
        // The cloud client points at this test's cloud stub and keeps its tokens in memory.
        client.url = cloud.url
        client.tokenStorage = object : TokenStorage {
            override var accessToken = ""
            override var refreshToken = ""
            override fun save(accessToken: String, refreshToken: String) {
                this.accessToken = accessToken
                this.refreshToken = refreshToken
            }
        }
        // Logs in before the list is shown, so the account's dashboards can load.
        client.user().login("user@example.com", "secret")
        // A stack of its own that starts at Dashboards, so pushed targets can be read from its
        // last element.
        val backStack = BackStack<NavTarget>(NavTarget.Dashboards()).also { App.backstack = it }
        val activity = show { DashboardsView() }
        waitFor("Spare")
        rule.onNodeWithText("Overview").performClick()
        // A tap on Overview pushes the dashboard target with its id.
        assertEquals(NavTarget.Dashboard("overview"), backStack.elements.value.all.last())

        // The first refresh interval; the test relies on a refresh happening during its waits.
        App.component.prefs().widgetUpdateIntervalIndex = 0
        // Later screens are set directly on the same activity rather than reached by navigation.
        activity.setContent { DashboardView("overview") }
        waitFor("Server list")
        waitFor("Intellect")
        until { count("2") == 1 && count("1") == 1 } // servers, sessions
        // A second login adds a session, so the text 2 must then appear twice, for servers and for
        // sessions.
        client.user().login("user@example.com", "secret")
        until { count("2") == 2 } // the next refresh counts the new session

        rule.onNodeWithText("Account").performClick()
        // The Account tap pushes a dialog target, whose title and widgets feed the group view.
        val group = backStack.elements.value.all.last() as NavTarget.DashboardDialog
        activity.setContent { DashboardWidgetView(group.title, group.widgets) }
        waitFor("Domains")

        rule.onNodeWithText("Domains").performClick()
        // A widget tap then pushes a full-screen widget target.
        val widget = (backStack.elements.value.all.last() as NavTarget.DashboardWidget).widget
        activity.setContent { FullscreenWidget(widget) }
        // The full-screen widget shows its title once and its value 1 once.
        until { count("Domains") == 1 && count("1") == 1 }
    }

    @Test
    fun `audit lists the commands the server's users made`() {
        use(axxonNext, ServerKind.AxxonNext)
        runBlocking {
            // Arms the last arming state through the current server's client, so the audit has a
            // setArmState command to list.
            val arming = App.component.clientProvider.last.first().arming()
            assertTrue(arming.setArmState(arming.armingStates().last().id, ArmState.ARMED))
        }
        show { AuditView(App.component.prefs().serverId) }
        waitFor("CamerasArming/setArmState")
    }

    @Test
    fun `a target without access shows DeniedAccess, one without a screen the placeholder`() {
        // A target whose access is false renders as DeniedAccess, with a message naming the
        // target.
        val activity = show { DeniedAccess(NavTarget.Arming().apply { access = false }) }
        waitFor("You have no access to Arming")
        // setContent replaces the screen within the same activity.
        activity.setContent { DummyView() }
        waitFor("This screen is not available")
    }
}
