/*
 * Checks the searches, the camera map and the floor plans against two stub servers that are
 * created once for the class and shared by all its tests. Each test makes one stub current with
 * use(), then either shows a screen through Screens.show or builds a model directly. Models a test
 * builds go into a ViewModelStore, so end() can clear them. detailsAction goes from a camera's
 * recent event to a navigation target through the event's details action, and the face and plate
 * tests then run that target's search.
 */
package com.pelrafen.an4.ui.search

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelStore
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.ui.detectors.DetectorsSource
import com.pelrafen.an4.ui.detectors.SortDirection
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.maps.MapModel
import com.pelrafen.an4.ui.maps.MapView
import com.pelrafen.an4.ui.maps.clusters
import com.pelrafen.an4.ui.plan.PlanModel
import com.pelrafen.an4.ui.plan.PlanView
import com.pelrafen.an4.ui.search.face.FaceModel
import com.pelrafen.an4.ui.search.plate.PlateModel
import com.pelrafen.an4.ui.search.vmda.VmdaSearchView
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.ServerKind
import com.pelrafen.utils.ui.Loading
import com.bumble.appyx.components.backstack.BackStack
import android.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.Frames
import stubs.server.StubEvent
import stubs.server.StubServer
import stubs.server.intellectServer
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** The searches, the camera map and the floor plans against the server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SearchScreensTest {
    /**
     * Started once per class, so all tests share the stubs and their state.
     */
    companion object {
        lateinit var axxonNext: StubServer
        lateinit var intellect: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            axxonNext = StubServer().start()
            intellect = intellectServer().start()
        }

        @AfterClass @JvmStatic
        fun stop() = listOf(axxonNext, intellect).forEach { it.stop() }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Makes stub the current server, stored as a login stores it; gives its id. */
    private fun use(stub: StubServer, kind: ServerKind): Long {
        val version = if (kind == ServerKind.Intellect) "4.11.3.3672" else "4.6.8.0"
        // Returns the new server id, which the tests pass to views and models.
        return App.component.db().servers().put(Prefs.SERVER(kind.name, "root", "root", version, 0, stub.url, kind))
            .also { App.component.prefs().serverId = it }
    }

    private fun show(content: @Composable () -> Unit) = Screens.show(content)

    /** The models a test makes itself, cleared after it so that none searches on in a later test. */
    private val models = ViewModelStore()

    @After
    fun end() {
        Screens.end()
        // Clearing the store clears every model put into it during the test.
        models.clear()
    }

    /**
     * Idles the main looper before each check; waitUntil throws after 15 s.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun waitFor(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `a floor plan shows the camera's floor with its points, another floor by its tab, points take arm states`() {
        val serverId = use(intellect, ServerKind.Intellect)
        // The plan for camera 1 opens on that camera's floor.
        show { PlanView(serverId, "1") }
        waitFor("Floor 1")
        // The camera's floor shows points 3 and 1; the Floor 1 tab then switches to the floor with
        // GRAY.1 and point 2.
        waitFor("3")
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("Floor 1").performClick()
        waitFor("GRAY.1")
        rule.onNodeWithText("2").assertExists()

        // Built directly to read its state: states maps point ids to arm states, and floor indexes
        // the floor whose id is 2.
        val model = PlanModel(App.component.clientProvider)
        model.init(serverId, "1")
        until { model.state.value!!.states.isNotEmpty() }
        assertEquals(mapOf("1" to "armed", "2" to "disarmed"), model.state.value!!.states)
        assertEquals("2", model.state.value!!.floors[model.state.value!!.floor].id)
    }

    @Test
    fun `the map places the cameras with a location, clusters near ones when zoomed out, and details the chosen one`() {
        val serverId = use(axxonNext, ServerKind.AxxonNext)
        // The Entrance camera's full id on this server.
        val entrance = "Server1/DeviceIpint.1/SourceEndpoint.video:0:0"
        val model = MapModel(App.component.clientProvider, App.component.prefs())
        model.init(serverId, entrance)
        until { model.state.value!!.items.isNotEmpty() }
        val state = model.state.value!!
        // Only cameras with a location become items, each titled with its id and name.
        assertEquals(listOf("1. Entrance", "2. Parking"), state.items.map { it.title })
        assertEquals(90.0, state.items[0].angle, 0.0)
        // At 10 both items fall into one cluster; at 20 each stands alone, so near cameras merge
        // only when zoomed out.
        assertEquals(listOf(2), clusters(state.items, 10f).map { it.size })
        assertEquals(listOf(1, 1), clusters(state.items, 20f).map { it.size })

        show { MapView(serverId, entrance) }
        waitFor("Entrance")
        // The view then details the chosen camera: its name, a line from its server and its
        // events.
        waitFor("stubs • Stand-in")
        waitFor("Events")
    }

    @Test
    fun `a plate search lists the plates like its pattern, and every plate for an empty one`() {
        use(axxonNext, ServerKind.AxxonNext)
        // Put in models, so end() clears it after the test.
        val model = PlateModel(App.component.clientProvider, App.component.prefs(), App.component.analytics()).also { models.put("plate", it) }
        model.init(App.component.prefs().serverId, "")
        // Of the three plates the stub holds, only A123BC77 fits this pattern; the empty pattern
        // below must give all three.
        model.plate = "?123*"
        model.refresh()
        until { model.state.value!!.loading is Loading.Success }
        assertEquals(setOf("A123BC77"), model.events.map { it.description }.toSet())
        model.plate = ""
        model.refresh()
        // Awaited by its result rather than by loading, which may still read Success from the
        // first search.
        until { model.events.map { it.description }.toSet() == setOf("A123BC77", "K777OO99", "M001XX50") }
    }

    /**
     * Native graphics, so that BitmapFactory decodes the PNG into real pixels for the face search.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `a face search by a person's picture lists that person's events with their similarity`() {
        use(axxonNext, ServerKind.AxxonNext)
        // Only matches of 80% or more should come back.
        App.component.prefs().simThreshold = 80
        // Frames draws the person's picture, ImageIO encodes it as PNG, and BitmapFactory decodes
        // it as an Android bitmap.
        val png = ByteArrayOutputStream().also { ImageIO.write(Frames.person("Ann"), "png", it) }.toByteArray()
        val model = FaceModel(App.component.clientProvider, App.component.prefs(), App.component.analytics()).also { models.put("face", it) }
        model.init(App.component.prefs().serverId, "", null, true)
        model.setFaceImage(BitmapFactory.decodeByteArray(png, 0, png.size))
        model.refresh()
        until { model.state.value!!.loading is Loading.Success }
        // Hall left sees Ann and Bob in turn, every 10 minutes
        assertEquals(listOf(1_200_000L, 1_200_000L), model.events.zipWithNext { a, b -> a.dateUtc - b.dateUtc })
        // The description holds the similarity as a percentage.
        assertTrue(model.events.all { it.description!!.removeSuffix("%").toInt() >= 80 })
    }

    /** The events of the AxxonNext stand-in's camera of the last two hours, newest first, and the details' action taken on the first that fits. */
    private fun detailsAction(camera: String, action: Action, fits: (AlarmEvent) -> Boolean): Pair<AlarmEvent, NavTarget> {
        val serverId = use(axxonNext, ServerKind.AxxonNext)
        // Starts at Dummy, so a pushed target shows as the last element no longer being Dummy.
        val backstack = BackStack<NavTarget>(NavTarget.Dummy()).also { App.backstack = it }
        val event = runBlocking {
            val client = App.component.clientProvider[serverId].first()
            // Matched on the end of the name, so a prefix before the name does not matter.
            val id = client.configuration().cameras().first { it.name.endsWith(camera) }.id
            val now = System.currentTimeMillis()
            // 7_200_000 ms is the two hours. refresh returns the events, and first(fits) takes the
            // newest that fits, throwing if none does.
            DetectorsSource(client, TimeInterval(now - 7_200_000, now), 500, id, -1, null, SortDirection.DSC, null).refresh()
        }.first(fits)
        // The event item model is initialised with the event, then takes the action, which must
        // push a target.
        App.component.eventItemModel().also { models.put("event", it) }.apply { init(event) }.onAction(action)
        until { backstack.elements.value.all.last() !is NavTarget.Dummy }
        return event to backstack.elements.value.all.last()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `a face event's details search for the face in its picture and find that person's events`() {
        App.component.prefs().simThreshold = 80
        // Hall left records the first hour of every two
        val (event, target) = detailsAction("Hall left", Action.Face) { it.dateUtc % 7_200_000 < 3_000_000 }
        val hall = axxonNext.state.cameras.first { it.data.name == "Hall left" }
        // Rebuilt for the same camera and time, the StubEvent tells which person the stub showed
        // then.
        val person = StubEvent(hall, 0, event.dateUtc).person
        // The Face target carries the face as Base64, decoded back to bytes for the search.
        val image = Base64.decode((target as NavTarget.Face).targetFaceImageBase64, Base64.DEFAULT)
        val model = FaceModel(App.component.clientProvider, App.component.prefs(), App.component.analytics()).also { models.put("face", it) }
        model.init(App.component.prefs().serverId, "", null, true)
        // Limits the search to the target's camera.
        model.onCameraChosen(target.targetCameraId, true)
        model.setFaceImage(BitmapFactory.decodeByteArray(image, 0, image.size))
        model.refresh()
        until { model.state.value!!.loading is Loading.Success }
        assertTrue(model.events.isNotEmpty())
        // Every match must be the same person as the event's.
        assertEquals(setOf(person), model.events.map { StubEvent(hall, 0, it.dateUtc).person }.toSet())
        // The face cut from the event itself must match at 90% or more, above the 80% threshold.
        assertTrue(model.events.all { it.description!!.removeSuffix("%").toInt() >= 90 })
    }

    @Test
    fun `a plate event shows its plate, its details search for that plate`() {
        // The newest plate event on Parking, opened with the LPR action.
        val (event, target) = detailsAction("Parking", Action.LPR) { it.type == "plateRecognized" }
        val parking = axxonNext.state.cameras.first { it.data.name == "Parking" }
        // The plate the stub shows at that camera and time must be both the event's description
        // and the target's plate.
        val plate = StubEvent(parking, 0, event.dateUtc).plate!!
        assertEquals(plate, event.description)
        assertEquals(plate, (target as NavTarget.Auto).targetPlate)
        val model = PlateModel(App.component.clientProvider, App.component.prefs(), App.component.analytics()).also { models.put("plate", it) }
        // Searches the target's camera for the target's plate.
        model.init(App.component.prefs().serverId, target.targetCameraId)
        model.plate = target.targetPlate
        model.refresh()
        until { model.state.value!!.loading is Loading.Success }
        assertTrue(model.events.isNotEmpty())
        assertEquals(setOf(plate), model.events.map { it.description }.toSet())
    }

    @Test
    fun `a motion search lists the events whose object is in the zone, and none that go from one zone to the other`() {
        use(axxonNext, ServerKind.AxxonNext)
        val entrance = "Server1/DeviceIpint.1/SourceEndpoint.video:0:0"
        // The first search runs with the default zone and must list Motion events.
        show { VmdaSearchView(entrance) }
        waitFor("Zone")
        rule.onNodeWithText("Search").performClick()
        until { rule.onAllNodesWithText("Motion").fetchSemanticsNodes().isNotEmpty() }
        // Shown afresh for the second search; with Transition chosen, it must find nothing.
        show { VmdaSearchView(entrance) }
        waitFor("Transition")
        rule.onNodeWithText("Transition").performClick()
        rule.onNodeWithText("Search").performClick()
        waitFor("Nothing found")
    }
}
