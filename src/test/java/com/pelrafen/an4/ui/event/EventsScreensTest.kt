/*
 * Robolectric tests that drive the alert, detector-event and event-detail screens and their models
 * against a StubServer built per test with two cameras. Before each test, login stores a server
 * row and selects it, so `client` resolves through App.component.clientProvider to that server.
 * After each test, stop disposes the composition, clears the view models, stops the server and
 * drains the main looper. Screens are hosted in a bare ComponentActivity by show. waitFor polls
 * the Compose tree, while until polls any model state and runs queued main-looper work itself.
 * Alert state kept by the stub (state, reviewer, severity) is read directly to check what the
 * screens sent.
 */
package com.pelrafen.an4.ui.event

import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.bumble.appyx.components.backstack.BackStack
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.alerts.AlertsView
import com.pelrafen.an4.ui.alerts.buildAlertsList
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.alerts.toAlarmEvent
import com.pelrafen.an4.ui.detectors.DetectorsModel
import com.pelrafen.an4.ui.detectors.DetectorsSource
import com.pelrafen.an4.ui.detectors.DetectorsView
import com.pelrafen.an4.ui.detectors.SortDirection
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.events.EventsList
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.ServerKind
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.Loading
import java.io.File
import java.text.DateFormat
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.server.CameraData
import stubs.server.DetectorData
import stubs.server.Recording
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.StubState
import stubs.server.UserData

/** Alerts, their review, detector events, event details and clip export, from the screens against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class EventsScreensTest {
    /**
     * The empty rule brings no activity of its own; show builds one per test, so the rule is only
     * used to find nodes and to wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // Entrance records all the time; Parking's Crossing fires every second
    private val stub = StubServer(StubState(StubData(users = listOf(UserData("root", "root")), cameras = listOf(
        CameraData(1, name = "Entrance", detectors = listOf(DetectorData("Motion", "MotionDetector", "motionDetected", 60)),
            recording = Recording(1, 60, 60)),
        CameraData(2, name = "Parking", detectors = listOf(DetectorData("Plates", "LprDetector", "plateRecognized", 120),
            DetectorData("Crossing", "LineCrossing", "lineCrossed", 1))))))).start()
    /**
     * The stub's own camera object, which raise needs to attach alerts to it; the id the client
     * sees is looked up separately by entranceId.
     */
    private val entrance = stub.state.cameras[0]
    private var serverId = 0L
    /**
     * A getter: each read blocks on the first value the provider's flow gives for the current
     * serverId, so it only works after login has set serverId.
     */
    private val client: Client get() = runBlocking { App.component.clientProvider[serverId].first() }

    @Before
    fun login() {
        // put returns the new row's id, which the client getter and the model key
        // "events$serverId/" both depend on.
        serverId = App.component.db().servers().put(Prefs.SERVER("stub", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
        App.component.prefs().serverId = serverId
        // A fresh backstack with a Dummy root, so a target pushed by a screen (the archive test)
        // is its last element and nothing from an earlier test remains.
        App.backstack = BackStack(NavTarget.Dummy())
    }

    /**
     * Set only by show; it stays null in tests that drive models alone, and then stop skips the
     * disposal.
     */
    private var activity: ComponentActivity? = null

    /**
     * The screens' compositions and models end with the test, and the main looper runs what they left: a Compose
     * dispatch that Robolectric drops at the end of a test stops Compose for all later tests.
     */
    @After
    fun stop() {
        // Assumes the content view's first child is the ComposeView that setContent installed.
        // Clearing the store ends the models' work before the server is stopped.
        activity?.run { (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).disposeComposition(); viewModelStore.clear() }
        stub.stop()
        ShadowLooper.idleMainLooper()
    }

    /**
     * setup() brings the activity to resumed before the content is set; apply records it so stop
     * can dispose of it.
     */
    private fun show(content: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { activity = this; setContent { content() } }

    /**
     * Fails the test after 20 s. Each 20 ms pass runs the main looper's queued work, which
     * LiveData and model updates posted to the main thread need in order to land.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** The details scroll: their last node of the text is brought into view first. */
    private fun clickInDetails(text: String) = compose.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    /**
     * waitUntil throws a timeout after 20 s; it only looks at the semantics tree, so it fits text
     * a screen renders, not model state.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matched with endsWith, so any configured name ending in Entrance counts; first throws if
     * none does.
     */
    private val entranceId get() = client.configuration().cameras().first { it.name.endsWith("Entrance") }.id

    /**
     * The window is the last ten minutes (600_000 ms), newest first. With 1 as the third argument
     * each page holds one event, as the paging test's single() calls rely on, so refresh().first()
     * is the latest Motion event on Entrance.
     */
    private fun lastMotionEvent(): AlarmEvent = runBlocking {
        val now = System.currentTimeMillis()
        DetectorsSource(client, TimeInterval(now - 600_000, now), 1, entranceId, -1, null, SortDirection.DSC, null).refresh().first()
    }

    @Test
    fun `alerts split into active and closed, and a review begun, cancelled, begun again and completed closes the alert`() {
        // raise returns the stub's alert object, whose state, reviewer and severity fields later
        // show what the app sent.
        val intruder = stub.state.raise(entrance, "intruder")
        // The smoke alert is begun and completed as false by root before the screen opens, so it
        // belongs only under Closed, labelled False alarm.
        stub.state.raise(entrance, "smoke").also { stub.state.review(it, "root", "begin"); stub.state.review(it, "root", "complete", "false") }
        show { AlertsView() }
        waitFor("intruder")
        // Active is the tab shown first, so the closed alert's label must not be there yet.
        compose.onNodeWithText("False alarm").assertDoesNotExist()
        compose.onNodeWithText("Closed").performClick()
        waitFor("False alarm")
        compose.onNodeWithText("Active").performClick()
        waitFor("intruder")

        compose.onNodeWithText("intruder").performClick()
        clickInDetails("Needs reaction")
        waitFor("Cancel")
        // Beginning the review moves the stub alert to processing with root as reviewer, and only
        // then do the details offer Cancel.
        assertEquals(listOf("processing", "root"), listOf(intruder.state, intruder.reviewer))
        clickInDetails("Cancel")
        // Waiting for Cancel to vanish as well as for the state keeps the next click from landing
        // on the old button.
        compose.waitUntil(20_000) { intruder.state == "reaction" && compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        clickInDetails("Needs reaction")
        waitFor("Alarm")
        clickInDetails("Alarm")
        // Completing with Alarm closes the alert, so it drops out of the Active list; the Closed
        // tab must then show it.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("intruder").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("closed", "alarm"), listOf(intruder.state, intruder.severity))
        compose.onNodeWithText("Closed").performClick()
        waitFor("intruder")
    }

    @Test
    fun `the server refusing a review leaves the alert with its reviewer`() {
        // Another user has begun the review, so root's later BeginAlert is one the server refuses.
        val taken = stub.state.raise(entrance, "taken").also { stub.state.review(it, "operator", "begin") }
        // Fetched through the client's active-alert batch and converted as the screens do, so the
        // model starts from the server's processing state.
        val event = runBlocking { client.alerts()!!.batchGetActiveAlerts().first().first { it.id() == taken.id }.toAlarmEvent(client) }
        val model = App.component.eventItemModel().apply { init(event) }
        assertEquals(State.processing, model.state.value!!.alertState.state)
        model.onAction(Action.BeginAlert)
        // The flag goes up as soon as the action is taken, before the server answers; until then
        // waits for it to fall after the refusal.
        assertTrue(model.state.value!!.isAlertInProgress)
        until { !model.state.value!!.isAlertInProgress }
        assertFalse(model.state.value!!.isAlertProcessingByMe)
        assertEquals(listOf("processing", "operator"), listOf(taken.state, taken.reviewer))
    }

    @Test
    fun `detector events newest or oldest first, a page at a time, by camera and type, new ones counted`() {
        val activity = show { DetectorsView(serverId, "") }
        // The key must match the one DetectorsView uses for this server and its empty second
        // argument, or the provider would create a separate model instead of returning the
        // screen's.
        val model = ViewModelProvider(activity)["events$serverId/", DetectorsModel::class.java]
        fun loaded() = model.state.value!!.loading is Loading.Success
        until(::loaded)
        waitFor("Crossing")
        val times = { model.events.map { it.dateUtc } }
        // The first page holds 20 events, as the later counts of 40 after loadMore and 20 after
        // re-sorting show.
        val newest = times()
        assertEquals(newest.sortedDescending(), newest)
        // Crossing fires every second, so events newer than the loaded page keep arriving and
        // aheadEvents counts them without a reload.
        until { model.state.value!!.aheadEvents > 0 }

        model.loadMore()
        // loadMore appends a second page of 20, and the first 20 times must stay as they were.
        until { loaded() && model.events.size == 40 }
        assertEquals(times().sortedDescending(), times())
        assertEquals(newest, times().take(20))

        // Setting sortDirection reloads by itself, with no refresh call, and the list drops back
        // to one page of 20.
        model.sortDirection = SortDirection.ASC
        until { loaded() && model.events.size == 20 }
        assertEquals(times().sorted(), times())
        // The oldest-first page ends before the newest-first page's oldest event, so the two pages
        // do not overlap.
        assertTrue(times().last() < newest.last())

        model.cameraId = entranceId
        model.refresh()
        until(::loaded)
        assertEquals(setOf(entranceId), model.events.map { it.entityId }.toSet())

        // An empty cameraId widens the filter again to all cameras, as the screen was first opened
        // with "".
        model.cameraId = ""
        model.eventTypeId = 2 // plates
        model.refresh()
        until(::loaded)
        assertEquals(setOf("plateRecognized"), model.events.map { it.type }.toSet())
    }

    @Test
    fun `the closed alerts left alone are shown though their group was collapsed`() {
        val closed = AlarmEvent().apply { dateUtc = 1000; alertState = AlertState(state = State.closed) }
        // The group-state map has a single entry; even so, the one closed alert must produce
        // exactly one list item.
        val collapsed = mutableStateMapOf(true to false)
        assertEquals(1, buildAlertsList(listOf(closed), collapsed, Appearance.LIST, 1, "Active", "Closed").size)
    }

    @Test
    fun `a refresh after some pages starts the paging again`() = runBlocking {
        val now = System.currentTimeMillis()
        val source = DetectorsSource(client, TimeInterval(now - 600_000, now), 1, entranceId, -1, null, SortDirection.DSC, null)
        // Three pages of one event each, newest first, with their times kept for comparison.
        val pages = List(3) { source.paginate().single().dateUtc }
        // refresh must start over at the first page, and the paginate after it must give the
        // second page, not the fourth.
        assertEquals(pages[0], source.refresh().single().dateUtc)
        assertEquals(pages[1], source.paginate().single().dateUtc)
    }

    @Test
    fun `the all-cameras events started twice on TV refresh once a tick`() {
        // In TV mode the model refreshes itself on a timer, which this test counts.
        App.component.prefs().tvMode = true
        val store = ViewModelStore()
        // The factory takes the model from App.component with its dependencies. It is kept in a
        // store that finally clears, which ends the model's timer even when an assertion fails.
        val model = ViewModelProvider(store, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.detectorsModel() as T
        })[DetectorsModel::class.java]
        try {
            // Two inits with the same arguments must not start a second timer.
            repeat(2) { model.init(serverId, "", null, false) }
            until { model.state.value!!.loading is Loading.Success }
            var refreshes = 0
            // Each Progress state after the first load marks one refresh; observeForever is needed
            // because no lifecycle owner exists here.
            model.state.observeForever { if (it.loading is Loading.Progress) refreshes++ }
            // Advances the looper's clock by 30 seconds, running what is scheduled. One refresh in
            // that span, not two, shows that only one timer runs.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            assertEquals(1, refreshes)
        } finally {
            store.clear()
        }
    }

    @Test
    fun `the events list shows a new list of the same size, and scrolls to a focused event past its date headers`() {
        val day = 86_400_000L
        // Thirty events, each one day earlier than the one before, counted back from a fixed base
        // time.
        fun days(range: IntRange) = range.map { d -> AlarmEvent().apply { entityId = "x"; dateUtc = 1_700_000_000_000 - d * day } }
        // Assumes the list's date headers use the medium date format, so the text found is the
        // header for that event.
        fun date(event: AlarmEvent) = DateFormat.getDateInstance(DateFormat.MEDIUM).format(event.dateUtc)
        val events = mutableStateOf(days(0..29))
        val focus = mutableStateOf(0L)
        show { EventsList(events.value, focusTime = focus.value, appearance = Appearance.TABLE, onAction = { _, _ -> true }) }
        waitFor(date(events.value[0]))
        // A new list of the same size but other dates: finding its first date proves the list
        // redrew even though its size did not change.
        events.value = days(100..129)
        waitFor(date(events.value[0]))
        // Item 25 lies beyond the rows first on screen, so its date header being displayed shows
        // the list scrolled to it.
        focus.value = events.value[25].dateUtc
        compose.waitForIdle()
        compose.onNodeWithText(date(events.value[25])).assertIsDisplayed()
        // the rows end while Compose runs, so their models' last writes are applied within the test
        events.value = emptyList()
        compose.waitForIdle()
    }

    @Test
    fun `event details open the camera's archive at the event's time`() {
        val event = lastMotionEvent()
        show { EventDetailView(event = event, onReviewStart = {}) }
        waitFor("Archive")
        clickInDetails("Archive")
        // The target carries the event's camera, an empty archive, the event's time, the Archive
        // state and this server.
        assertEquals(NavTarget.Camera(event.entityId, "", event.dateUtc, Player.State.Archive, serverId),
            App.backstack!!.elements.value.all.last())
    }

    @Test
    fun `an event's clip is exported into the video cache`() {
        val model = App.component.eventItemModel().apply { init(lastMotionEvent()) }
        // until accepts Error as well as Success, so a failed export fails at the cast below
        // instead of waiting out the timeout.
        model.downloadVideoshot()
        until { model.state.value!!.videoDownloading.let { it is Loading.Success || it is Loading.Error } }
        // The Success message holds the exported file's Uri as a string, whose path is the file
        // itself.
        val file = File(Uri.parse((model.state.value!!.videoDownloading as Loading.Success).message).path!!)
        assertEquals(App.component.videoCache.root, file.parentFile)
        assertTrue(file.length() > 0)
    }
}
