/*
 * Drives the multicam grid in a Robolectric activity against a StubServer, which each test
 * instance registers as the current server. Each test sets prefs, then calls show(). show() puts
 * MulticamView into the activity with the Compose clock under manual control, then fetches the
 * MulticamModel that the activity's ViewModelProvider holds under the server id. Because the clock
 * never advances by itself, every wait goes through waitFor, which pumps snapshot notifications,
 * frames and the main looper. Assertions then read the model's camera list, its state or the
 * semantics tree. After each test, stop() ends the screens and stops the stub.
 */
package com.pelrafen.an4.ui.multicam

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bumble.appyx.components.backstack.BackStack
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.db.ServerSettingEntity
import com.pelrafen.an4.ui.multicam.views.MapItemDetails
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.Location
import com.pelrafen.model.ServerKind
import com.pelrafen.model.Sorting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer
import java.util.concurrent.TimeUnit

/** MulticamView against the server stand-in: sorting, groups, live tiles and the live limit, a tap. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w720dp-h1280dp")
class MulticamViewTest {
    /**
     * An empty rule, because the test builds its own activity and sets content on it in show().
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit makes a new instance for every test method, so each test gets its own started stub,
     * which stop() shuts down.
     */
    private val stub = StubServer().start()
    /**
     * Ids stay hidden by default, so that names compare as plain strings; the second test turns
     * them on before show().
     */
    private val prefs = App.component.prefs().also { it.showCamerasId = false }
    /**
     * Stores the stub as a server and makes it current. The returned id is also the key for the
     * model lookup and the server id expected in the camera target.
     */
    private val serverId = App.component.db().servers()
        .put(Prefs.SERVER("stand-in", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
        .also { prefs.serverId = it }

    /**
     * Only built here; show() calls setup(), which creates, starts and resumes it before content
     * is set.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        Screens.end(activity.get())
        stub.stop()
    }

    /**
     * If the provider already holds a model under this key, that model is returned. Otherwise the
     * factory creates one through App.component.multicamViewModel().
     */
    private fun show(): MulticamModel {
        // Spinners animate forever: the test drives the clock, so that Compose can be idle.
        compose.mainClock.autoAdvance = false
        // setup() takes the activity through its lifecycle first, then the view becomes its
        // content.
        activity.setup().get().setContent { MulticamView() }
        return ViewModelProvider(activity.get(), object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.multicamViewModel() as T
        })[serverId.toString(), MulticamModel::class.java]
    }

    /**
     * The names in the model's current order, which the sorting checks compare against.
     */
    private fun MulticamModel.names() = cameraItems.map { it.name }

    /** Runs the frames, the effects' delays and the main looper while it waits (and applies the players' state writes,
     *  which Compose's global apply loop, bound to the first test's looper, misses in later tests). */
    private fun waitFor(timeout: Long = 30_000, condition: () -> Boolean) {
        // The timeout is wall-clock time, while the Compose clock moves separately, 50 ms per
        // round.
        val end = System.currentTimeMillis() + timeout
        // do-while, so at least one round runs even if the condition already holds. Each round
        // advances Compose 50 ms, idles the looper up to 50 ms and sleeps 10 ms so background work
        // can progress.
        do {
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeBy(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        } while (!condition() && System.currentTimeMillis() < end)
        // After the loop, one more apply and frame composes the state that met the condition, or
        // the last state on timeout. waitFor never fails by itself; callers assert afterwards.
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(50)
    }

    /** The tiles that show a stream's info (the outlined text stacks two nodes at one place). */
    private fun liveTiles() = compose.onAllNodes(hasText("MJPEG", substring = true)).fetchSemanticsNodes().map { it.boundsInRoot.topLeft }.distinct().size

    /**
     * True when at least one node carries exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Any exception thrown while waiting is swallowed, so the failure is reported by assertEquals
     * with the expected and actual lists.
     */
    private fun waitForNames(model: MulticamModel, names: List<String>) {
        runCatching { waitFor { model.names() == names } }
        assertEquals(names, model.names())
    }

    @Test
    fun `the grid lists the cameras in each sorting, manual order hides the unlisted, a group limits the tiles`() {
        val model = show()
        // The stub's cameras in id order; the same list is expected again once sorting returns to
        // Id.
        val byId = listOf("Parking", "Entrance", "Hall left", "Hall right", "Storage room")
        waitForNames(model, byId)
        waitFor { byId.all(::shown) }
        // waitFor does not fail on timeout, so this assert is the actual check that every name is
        // on screen.
        assert(byId.all(::shown))

        model.sortBy(Sorting.Cameras.Name)
        waitForNames(model, listOf("Entrance", "Hall left", "Hall right", "Parking", "Storage room"))
        model.sortBy(Sorting.Cameras.Server)
        waitForNames(model, listOf("Entrance", "Parking", "Hall left", "Hall right", "Storage room"))
        // Name-to-id map, so that the manual order below can be written by camera name.
        val ids = model.cameraItems.associate { it.name to it.cameraId }
        // The manual order lists Hall right and Entrance with true, and Parking with false. Manual
        // sorting must then give only Hall right and Entrance, so cameras flagged false and
        // unlisted ones are both left out.
        App.component.features.put(ServerSettingEntity(serverId, cameraIds = listOf(
            ServerSettingEntity.CameraOrder(ids.getValue("Hall right"), true),
            ServerSettingEntity.CameraOrder(ids.getValue("Entrance"), true),
            ServerSettingEntity.CameraOrder(ids.getValue("Parking"), false),
        )))
        model.sortBy(Sorting.Cameras.Manual)
        waitForNames(model, listOf("Hall right", "Entrance"))

        model.sortBy(Sorting.Cameras.Id)
        waitForNames(model, byId)
        // Groups arrive separately from the cameras, so the test waits for Indoor before choosing
        // it.
        waitFor { model.state.value!!.groups.any { it.name == "Indoor" } }
        model.onGroupChosen(model.state.value!!.groups.first { it.name == "Indoor" })
        waitForNames(model, listOf("Hall left", "Hall right", "Storage room"))
        // Choosing Hall narrows the three Indoor cameras to two, and the group's name must then
        // appear on screen.
        model.onGroupChosen(model.state.value!!.groups.first { it.name == "Hall" })
        waitForNames(model, listOf("Hall left", "Hall right"))
        waitFor { shown("Hall") }
        compose.onNodeWithText("Hall").assertExists()
    }

    @Test
    fun `sorting by name passes over the camera ids shown in front of the names`() {
        // With ids shown, names appear as "id. name". The check strips everything up to ". " and
        // expects the plain name order, so the prefixes must not affect sorting.
        prefs.showCamerasId = true
        val model = show()
        model.sortBy(Sorting.Cameras.Name)
        waitFor { model.names().size == 5 }
        assertEquals(listOf("Entrance", "Hall left", "Hall right", "Parking", "Storage room"), model.names().map { it.substringAfter(". ") })
    }

    @Test
    fun `live tiles get frames up to the live limit, the others show the limit plate`() {
        // Live video on, at most two playing tiles, and fps shown, so that each playing tile shows
        // stream info, which liveTiles finds by its MJPEG text.
        prefs.liveVideoInMulticam = true
        prefs.multicamLiveLimitCount = 2
        prefs.showFps = true
        val model = show()
        // Frames must come from the stub, hence 60 s. Both the limit-plate flag and exactly two
        // tiles with stream info are required.
        waitFor(60_000) { model.state.value?.showLimitedPlate == true && liveTiles() == 2 }
        assertEquals(2, liveTiles())
        compose.onNodeWithText("Live video limit reached").assertExists()
        model.setLiveVideo(false)
    }

    @Test
    fun `the map mode shows the cameras with a location under the map, then the others, and a renamed or turned camera is the same map item`() {
        val model = show()
        // The Map control is tapped only once the map is available and all five cameras have
        // loaded.
        waitFor { model.state.value?.mapAvailable == true && model.cameraItems.size == 5 }
        assertEquals(true, model.state.value?.mapAvailable)
        compose.onNodeWithText("Map").performClick()
        waitFor { shown("Cameras without a location") }
        compose.onNodeWithText("Cameras without a location").assertExists()
        // Of the five cameras only Parking and Entrance are visible map items, in that order;
        // their ids are mapped back to names through cameraItems.
        assertEquals(listOf("Parking", "Entrance"), model.state.value!!.visibleMapItemIds.map { id -> model.cameraItems.first { it.cameraId == id }.name })
        val parking = model.cameraItems.first { it.name == "Parking" }
        // Same latitude and longitude, but a new name and 90.0 as the third Location value.
        val turned = parking.copy(name = "Gate", location = Location(parking.location.latitude, parking.location.longitude, 90.0))
        // A hash-set lookup succeeds only if equals and hashCode of toClusterItem ignore the name
        // and that third value.
        assert(hashSetOf(parking.toClusterItem()).contains(turned.toClusterItem()))
    }

    @Test
    fun `in the map mode the tiles in view play live, past the map and the heading above them`() {
        prefs.liveVideoInMulticam = true
        prefs.showFps = true
        // 600 dp tiles on a 720x1280 dp screen leave only a few in view, so which tiles play
        // depends on scrolling.
        prefs.multicamTileSizeDp = 600f
        val model = show()
        waitFor { model.state.value?.mapAvailable == true && model.cameraItems.size == 5 }
        compose.onNodeWithText("Map").performClick()
        waitFor { model.state.value!!.visibleMapItemIds.isNotEmpty() && shown("Cameras without a location") }
        // Index 6 lies past the map and the heading, so the tiles there are in view only after
        // this scroll.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(6)
        waitFor { liveTiles() > 0 }
        assert(liveTiles() > 0)
        model.setLiveVideo(false)
    }

    @Test
    fun `tiles that come into view when a pinch makes them smaller play live`() {
        prefs.liveVideoInMulticam = true
        prefs.showFps = true
        prefs.multicamTileSizeDp = 600f
        val model = show()
        // With 600 dp tiles, exactly three are expected to play at first.
        waitFor(60_000) { model.cameraItems.size == 5 && liveTiles() == 3 }
        assertEquals(3, liveTiles())
        compose.onRoot().performTouchInput {
            // The fingers start 500 px apart around the centre and end 200 px apart. This pinch-in
            // shrinks the tiles so more of them fit in view.
            pinch(center - Offset(250f, 0f), center - Offset(100f, 0f), center + Offset(250f, 0f), center + Offset(100f, 0f))
        }
        // More than three playing tiles shows that tiles newly brought into view started live
        // video.
        waitFor { liveTiles() > 3 }
        assert(liveTiles() > 3)
        model.setLiveVideo(false)
    }

    @Test
    fun `a map camera's details show its alerts, which come after it is shown`() {
        // Waits for all five cameras before taking Hall left's id.
        val hallLeft = show().also { model -> waitFor { model.cameraItems.size == 5 } }.cameraItems.first { it.name == "Hall left" }.cameraId
        // Shown only after the list has loaded; its alerts come later still, so the wait below is
        // for the Alerts text.
        Screens.show { MapItemDetails(cameraId = hallLeft) }
        waitFor { shown("Alerts") }
        compose.onNodeWithText("Alerts").assertExists()
    }

    @Test
    fun `a tap on a tile pushes the camera target`() {
        // A fresh back stack starting at Multicam becomes App.backstack before show(), so the tap
        // pushes onto this stack.
        val backstack = BackStack<NavTarget>(NavTarget.Multicam()).also { App.backstack = it }
        val model = show()
        waitFor { model.cameraItems.isNotEmpty() && shown("Parking") }
        compose.onNodeWithText("Parking").performClick()
        val parking = model.cameraItems.first { it.name == "Parking" }.cameraId
        // The last element must be the camera target for Parking's id on this test's server.
        assertEquals(NavTarget.Camera(cameraId = parking, serverId = serverId), backstack.elements.value.all.last())
    }
}
