/*
 * Exercises CameraView and the CameraModel it creates against a StubServer, with each test
 * building a fresh ComponentActivity and composing the screen into it. open() fetches the same
 * model instance the screen uses by rebuilding its ViewModelProvider key, so the tests can drive
 * the model directly and read its state, stateTimeline and stateAlerts. waitFor idles the main
 * looper on every poll, so the model's posted work can run. Times are derived from recordedHour,
 * which lies inside recorded archive, so archive seeks, steps and exports have known results.
 * stop() ends every activity that was shown and stops the stub.
 */
package com.pelrafen.an4.ui.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import android.os.Environment
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.geometry.Rect
import com.pelrafen.an4.ui.camera.views.Ruler
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.an4.utils.media_export.MediaExportService
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import androidx.lifecycle.ViewModelProvider
import com.pelrafen.an4.App
import com.pelrafen.an4.Screens
import com.pelrafen.an4.utils.dewarper.DewarpView
import com.pelrafen.an4.R
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.ServerKind
import com.pelrafen.model.archive.TimeInterval
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.server.CameraData
import stubs.server.Recording
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.StubState
import stubs.server.UserData
import java.text.DateFormat
import java.util.Date

/** CameraView with its CameraModel against the server stand-in (Entrance records the first 45 minutes of each hour). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Kept as a var because one test replaces it with a stub built from its own StubState before
     * opening the screen.
     */
    private var stub = StubServer().start()
    private val entrance = "Server1/DeviceIpint.1/SourceEndpoint.video:0:0"
    private val hour = 3_600_000L
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The start of the hour five hours ago. For example, at 14:37 this gives 09:00, so 09:00 to
     * 09:45 is recorded and 09:45 to 10:00 is not.
     */
    private val recordedHour = System.currentTimeMillis() / hour * hour - 5 * hour
    private lateinit var screen: ActivityController<ComponentActivity>
    /**
     * Evaluated lazily, so the server row is written with whatever stub.url is current at the
     * first open(); a test that replaces the stub beforehand gets its new URL. The new id is also
     * made the current server.
     */
    private val serverId by lazy {
        App.component.db().servers().put(Prefs.SERVER("s", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
            .also { App.component.prefs().serverId = it }
    }

    /**
     * Every activity built is listed here so that stop() can end them all, including ones a test
     * opened twice.
     */
    private val shown = mutableListOf<ComponentActivity>()

    @After
    fun stop() {
        Screens.end(*shown.toTypedArray())
        stub.stop()
    }

    /** Opens CameraView as the navigation does and hands back the model the screen made. */
    private fun open(cameraId: String = entrance, time: Long = 0, state: Player.State = Player.State.Live, before: (ComponentActivity) -> Unit = {}): CameraModel {
        // Each call builds a new activity; screen always points at the most recent one.
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown.add(it.get()) }
        // Lets a test prepare the activity before CameraView is composed in it.
        before(screen.get())
        screen.get().setContent { CameraView(serverId, cameraId, "", time, state) }
        rule.waitForIdle()
        // For server id 1, the entrance camera and time 0, the key is
        // "1Server1/DeviceIpint.1/SourceEndpoint.video:0:0" followed by "0fullscreen". It has to
        // equal the key CameraView uses; otherwise the provider creates a separate, idle model.
        return ViewModelProvider(screen.get())[serverId.toString() + cameraId + time + "fullscreen", CameraModel::class.java]
    }

    private fun waitFor(what: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    /**
     * Frames count as shown only when the video state is a Snapshot and the timeline reports
     * playing; either one alone is not enough.
     */
    private fun CameraModel.showsFrames() = state.value?.video is VideoState.Snapshot && stateTimeline.value?.isPlaying == true

    @Test
    fun `opens the camera live, shows its frames and stops them when the screen goes`() {
        val model = open()
        waitFor { model.showsFrames() }
        assertFalse(model.stateTimeline.value!!.isArchive)
        screen.pause().stop().destroy()
        // Destroying the activity's lifecycle must be enough for the model to stop playing.
        waitFor { !model.isPlaying() }
    }

    @Test
    fun `opens the archive at a time, plays from it, and the ruler gets the recorded intervals`() {
        // One minute into the recorded hour.
        val at = recordedHour + 60_000
        val model = open(time = at, state = Player.State.Archive)
        waitFor { model.showsFrames() && model.stateTimeline.value!!.isArchive }
        // Playback has started from the requested time and advanced less than a minute.
        assert(model.stateTimeline.value!!.time in at until at + 60_000)
        waitFor { model.stateTimeline.value!!.intervals.any { at in it.begin..it.end } }
        // the minute before the hour is not recorded
        assertFalse(model.stateTimeline.value!!.intervals.any { recordedHour - 60_000 in it.begin..it.end })
    }

    @Test
    fun `step forward moves the time by the step, next recording jumps to the next interval's start`() {
        val model = open(time = recordedHour + 60_000, state = Player.State.Archive)
        waitFor { model.showsFrames() }
        // Stopped first so the time holds still, which lets the step be checked exactly.
        model.stopPlayback()
        waitFor { model.stateTimeline.value?.isPlaying == false }
        val t = model.time
        model.timelineInteraction.stepForward()
        waitFor { model.stateTimeline.value!!.time == t + model.stepSizeMs }
        model.timelineInteraction.intervalNext()
        // The next interval starts on the next full hour. With recordedHour at 09:00, the jump
        // lands at 10:00, because the 09:00 recording ends at 09:45.
        waitFor { model.stateTimeline.value!!.time == recordedHour + hour }
    }

    @Test
    fun `without archive rights the camera stays live`() {
        stub.stop()
        // The replacement stub has one user root/root and one camera with access "LIVE" and a
        // default Recording.
        stub = StubServer(StubState(StubData(users = listOf(UserData("root", "root")),
            cameras = listOf(CameraData(device = 1, name = "Entrance", recording = Recording(), access = "LIVE"))))).start()
        val model = open()
        waitFor { model.showsFrames() }
        // The request to switch to archive is refused: isArchive stays false and frames keep
        // coming.
        model.toolbarToLiveOrArchive()
        rule.waitForIdle()
        assertFalse(model.stateTimeline.value!!.isArchive)
        waitFor { model.showsFrames() }
    }

    @Test
    fun `a stream the stand-in drops counts down to a retry, a stop the user asks for does not`() {
        val model = open()
        waitFor { model.showsFrames() }
        model.stopPlayback()
        rule.waitForIdle()
        // A stop the user asked for leaves restartVideoDelay at 0, so no retry countdown runs.
        assertEquals(0, model.stateTimeline.value!!.restartVideoDelay)
        model.startPlayback()
        waitFor { model.showsFrames() }
        stub.stop()
        // Stopping the stub drops the stream, which starts a countdown (delay above 0) and shows
        // the unable_to_play_video message.
        waitFor { model.stateTimeline.value!!.restartVideoDelay > 0 }
        rule.onNodeWithText(app.getString(R.string.unable_to_play_video)).assertExists()
    }

    @Test
    fun `an active alarm of the camera shows the badge, which opens its detail dialog`() {
        // Raised before open(), so the alert already exists when the screen loads its alerts.
        stub.state.raise(stub.state.cameras.first(), "userAlert")
        val model = open()
        waitFor { model.stateAlerts.value!!.items.size == 1 }
        rule.onNode(isDialog()).assertDoesNotExist()
        // The badge shows the alert count, here "1".
        rule.onNodeWithText("1").performClick()
        rule.onNode(isDialog()).assertExists()
    }

    @Test
    fun `with showFps the stream's rate shows over the video`() {
        // Restored in finally so that a failing assertion does not leave showFps on.
        App.component.prefs().showFps = true
        try {
            val model = open()
            // A non-empty title shows the stream's info has arrived; only after that is the fps
            // text looked for.
            waitFor { model.state.value!!.info.title.isNotEmpty() }
            rule.onAllNodesWithText("fps", substring = true).onFirst().assertExists()
        } finally {
            App.component.prefs().showFps = false
        }
    }

    @Test
    fun `dewarp mode puts the fisheye view on the screen`() {
        // Walks the view tree recursively, because the DewarpView can be nested at any depth below
        // the decor view.
        fun View.holds(c: Class<*>): Boolean = c.isInstance(this) || this is ViewGroup && (0 until childCount).any { getChildAt(it).holds(c) }
        val model = open()
        assertFalse(screen.get().window.decorView.holds(DewarpView::class.java))
        model.editDewarp()
        waitFor { screen.get().window.decorView.holds(DewarpView::class.java) }
    }

    @Test
    fun `a camera the server does not know shows the playing error`() {
        open(cameraId = "Server1/DeviceIpint.99/SourceEndpoint.video:0:0")
        // Device 99 is unknown to the stub, so playing fails and the latest toast is the
        // playing_error string.
        waitFor { ShadowToast.getTextOfLatestToast() == screen.get().getString(R.string.playing_error) }
    }

    @Test
    fun `an export writes the file of the chosen interval, one where nothing is recorded is refused`() {
        // Granted up front so that the export service can post its progress notifications.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS")
        val model = open(time = recordedHour + 60_000, state = Player.State.Archive)
        waitFor { model.showsFrames() }
        // Each export starts through the model, a 2-second interval starting at begin. Robolectric
        // only records started services, so the recorded intent is taken and MediaExportService is
        // created and started by hand. The function returns the final notification text.
        fun export(begin: Long): String {
            model.timelineInteraction.exportVideo(true)
            model.timelineInteraction.onExportIntervalChanged(TimeInterval(begin, begin + 2_000))
            model.timelineInteraction.startExport()
            waitFor { shadowOf(app).peekNextStartedService() != null }
            val intent = shadowOf(app).nextStartedService
            val service = Robolectric.buildService(MediaExportService::class.java, intent).create().startCommand(0, 1).get()
            val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
            // The service's notification id comes from the intent's "counter" extra.
            val id = intent.extras!!.getLong("counter").toInt()
            // Waits until the notification text begins with either final outcome; progress texts
            // do not match.
            waitFor { notifications.getNotification(id)?.extras?.getString("android.text")?.run { startsWith("Saved") || startsWith("Export failed") } == true }
            return notifications.getNotification(id).extras.getString("android.text")!!
        }
        assert(export(recordedHour + 60_000).startsWith("Saved"))
        // The file ends in _<begin>.mjpeg inside the app's Movies directory; single() also fails
        // if more than one such file exists.
        val file = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.single { it.name.endsWith("_${recordedHour + 60_000}.mjpeg") }
        assert(file.length() > 0)
        // Minute 50 lies past the 45 recorded minutes, so this export must be refused.
        assert(export(recordedHour + 50 * 60_000).startsWith("Export failed"))
    }

    @Test
    fun `moving the export begin past its end, or the end before its begin, keeps the interval's length`() {
        val at = recordedHour + 60_000
        val model = open(time = at, state = Player.State.Archive)
        waitFor { model.showsFrames() }
        model.timelineInteraction.exportVideo(true)
        model.timelineInteraction.onExportIntervalChanged(TimeInterval(at, at + 120_000))
        // The interval is 120 000 ms long. Moving its begin to at+300 000 pushes the end to at+420
        // 000, and moving the end back to at then pulls the begin to at−120 000, so the length
        // stays 120 000 ms each time.
        model.timelineInteraction.setExportIntervalStart(at + 300_000)
        assertEquals(listOf(at + 300_000, at + 420_000), model.exportInterval.run { listOf(begin, end) })
        model.timelineInteraction.setExportIntervalEnd(at)
        assertEquals(listOf(at - 120_000, at), model.exportInterval.run { listOf(begin, end) })
    }

    @Test
    fun `after a change of the play method the stream goes on playing`() {
        val model = open()
        waitFor { model.showsFrames() }
        // Switches to MP4_HTTP once, then waits three times for a video state that is a different
        // object (!==) from the last one, so the stream must keep delivering new frames.
        model.setPlayMethodOneTime(Player.Method.MP4_HTTP, null)
        repeat(3) {
            val shown = model.state.value!!.video
            waitFor { model.state.value!!.video !== shown }
        }
    }

    @Test
    fun `the ruler draws each snapshot mark, the first one too`() {
        // The Ruler is built on its own, with callbacks that do nothing; only its drawing is
        // checked.
        val ruler = Ruler(app, object : RulerInteraction {
            override fun onExportIntervalChanged(interval: TimeInterval) {}
            override fun onSetTime(rulerTime: Long, smoothScroll: Boolean) {}
            override fun onCanZoom(zoomIn: Boolean, zoomOut: Boolean) {}
            override fun onVisibleIntervalChanged(interval: TimeInterval) {}
            override fun onVisibleLevelChanged(level: ThresholdLevel) {}
        })
        // Exactly 1000 px wide, with the height left unspecified so that the ruler picks its own.
        ruler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        ruler.layout(0, 0, 1000, ruler.measuredHeight)
        ruler.setVisibleInterval(TimeInterval(recordedHour, recordedHour + hour))
        // Counts drawRoundRect calls through a Canvas subclass that overrides it; nothing is
        // actually drawn.
        fun roundRects(marks: List<Long>): Int {
            var n = 0
            ruler.setTimestampMarks(marks)
            ruler.draw(object : Canvas(Bitmap.createBitmap(1000, ruler.measuredHeight, Bitmap.Config.ARGB_8888)) {
                override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { n++ }
            })
            return n
        }
        // Two marks add exactly two round rects over the baseline with no marks, so each mark is
        // drawn, the first included.
        assertEquals(roundRects(emptyList()) + 2, roundRects(listOf(recordedHour + 600_000, recordedHour + 1_800_000)))
    }

    @Test
    fun `the rotation is kept per camera`() {
        val model = open()
        waitFor { model.showsFrames() }
        model.onRotationAngleChanged(RotationAngle.ANGLE_90)
        // The angle is persisted through Features for this server and camera, as 90.
        waitFor { App.component.features.get(serverId, entrance).rotationAngle == 90 }
        screen.pause().stop().destroy()
        val again = open()
        // A new activity and model read the stored angle back.
        waitFor { again.state.value?.rotationAngle == RotationAngle.ANGLE_90 }
    }

    @Test
    fun `PTZ moves and goes to a preset through the stand-in's telemetry session`() {
        val ptz = "Server1/DeviceIpint.1/TelemetryControl.0"
        // Preset 1 is named "Gate"; after it is clicked, the test expects the telemetry's first
        // position value to become 0.3.
        stub.state.presets[ptz] = sortedMapOf(1 to "Gate;0.3;0.2;1.0;0.5;0.5")
        val model = open()
        waitFor { model.showsFrames() }
        model.editMode(Feature.Telemetry)
        waitFor { rule.onAllNodesWithText("Gate").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Right").performClick()
        // Pressing Right must move the first position value above zero; an absent position counts
        // as 0.
        waitFor { (stub.state.positions[ptz]?.get(0) ?: 0f) > 0f }
        rule.onNodeWithText("Gate").performClick()
        waitFor { stub.state.positions[ptz]?.get(0) == 0.3f }
    }

    @Test
    fun `a tap on an event of the events sheet seeks the archive to it`() {
        App.component.prefs().tvMode = true
        val model = open()
        waitFor { model.showsFrames() }
        rule.onNodeWithContentDescription("Events").performClick()
        // The events model is keyed by server id plus camera id, without a time or suffix.
        val events = ViewModelProvider(screen.get())[serverId.toString() + entrance, CameraEventsModel::class.java]
        events.refresh()
        waitFor { events.screenState.value!!.events.isNotEmpty() }
        // Picks an event in the first 40 minutes of an hour and at least a minute old, so it lies
        // inside the 45 recorded minutes with a margin. For example, 39 minutes past the hour
        // passes, while 42 minutes is rejected.
        val event = events.screenState.value!!.events.first { it.dateUtc % hour < 40 * 60_000 && it.dateUtc < System.currentTimeMillis() - 60_000 }
        // The row's text must match the list's own format exactly: the date-time, two spaces, then
        // the detector.
        val row = "${DateFormat.getDateTimeInstance().format(Date(event.dateUtc))}  ${event.detector}"
        // Rows of a lazy list that are off screen are not composed, so the list is scrolled to the
        // row before it is clicked.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(row))
        rule.onAllNodesWithText(row)[0].performClick()
        // The seek has to land in archive, playing, within a minute after the event.
        waitFor { model.stateTimeline.value!!.isArchive && model.showsFrames() && model.stateTimeline.value!!.time in event.dateUtc..event.dateUtc + 60_000 }
        assert(event.dateUtc in model.stateTimeline.value!!.eventInterval.begin..model.stateTimeline.value!!.eventInterval.end)
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun `on a tablet a tap on a row of the events panel seeks the archive to its event`() {
        val model = open()
        waitFor { model.showsFrames() }
        model.editMode(Feature.Events)
        val events = ViewModelProvider(screen.get())[serverId.toString() + entrance, CameraEventsModel::class.java]
        waitFor { events.screenState.value!!.events.isNotEmpty() }
        val event = events.screenState.value!!.events.first { it.dateUtc % hour < 40 * 60_000 && it.dateUtc < System.currentTimeMillis() - 60_000 }
        val row = hasText("${DateFormat.getDateTimeInstance().format(Date(event.dateUtc))}  ${event.detector}")
        // the sheet's list, at the middle of the screen (the panel beside the video may be composed under the sheet)
        val sheet = hasScrollToIndexAction() and SemanticsMatcher("at the middle") { it.boundsInRoot.center.x == 640f }
        rule.onNode(sheet).performScrollToNode(row)
        // Only the row inside the sheet is clicked, not its twin in the panel.
        rule.onNode(row and hasAnyAncestor(sheet)).performClick()
        waitFor { model.stateTimeline.value!!.isArchive && model.showsFrames() && model.stateTimeline.value!!.time in event.dateUtc..event.dateUtc + 60_000 }
    }

    @Test
    fun `a VMDA zone drawn over the video reaches the motion search`() {
        val model = open()
        waitFor { model.showsFrames() }
        model.editMode(Feature.Events)
        waitFor { rule.onAllNodesWithText("moving").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("moving").performClick()
        rule.onNodeWithContentDescription("Filter").performClick()
        val events = ViewModelProvider(screen.get())[serverId.toString() + entrance, CameraEventsModel::class.java]
        // The VMDA model's zone must end up as the rectangle from 0.25 to 0.75 on both axes.
        waitFor { events.vmdaModel.zone == Rect(0.25f, 0.25f, 0.75f, 0.75f) }
        events.refresh()
        // After refresh, the search with that zone must still return events.
        waitFor { events.screenState.value!!.events.isNotEmpty() }
    }
}
