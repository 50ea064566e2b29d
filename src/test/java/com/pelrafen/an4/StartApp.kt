/*
 * Drives the whole app end to end under Robolectric, writing a numbered PNG of each screen it
 * reaches. start() brings up two stub servers and launches MainActivity, then steers it through
 * login, the profile's screens, the bottom tabs, an alert review, a camera intent, settings and a
 * second server. The shown screen is always read as the last element of App.backstack. Every wait
 * goes through until(), which idles the main looper before each check so that posted work and
 * recompositions can run. open() and back() both expect the profile to be the top screen before
 * and after, so walk() only works when started from the profile.
 */
package com.pelrafen.an4

import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.ui.main.MainActivity
import com.pelrafen.an4.ui.utils.NavTarget
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.Frames
import stubs.server.StubData
import stubs.server.StubServer
import stubs.server.intellectServer
import java.io.File
import javax.imageio.ImageIO

/**
 * The start: launches MainActivity against the server stand-ins (started here), logs in to the AxxonNext one, opens
 * every screen from the profile and the bottom bar, launches a macro, searches plates and a shared face picture, opens a
 * camera from a push's extras, then adds the Intellect server and opens the screens of its profile (face and plate
 * search without access); writes a screenshot of each into target/screenshots. Not a test (Surefire's default
 * includes skip it):  mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty compose rule owns no activity; the test builds MainActivity itself, and the rule
     * finds and drives whatever compose content is on screen.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept so that newIntent() can later deliver the share and camera intents to the same running
     * activity rather than a new one.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Pre-incremented in screenshot(), so the first file is 01-login.png; the two-digit prefix
     * keeps files sorted in capture order up to 99.
     */
    private var shot = 0

    /**
     * Forty rounds of idling plus 50 ms sleeps, about two seconds of wall time, so that results
     * posted from network threads get run by the looper.
     */
    private fun settle() = repeat(40) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
    /**
     * waitUntil re-runs the lambda until it holds or 20 s pass, then throws
     * ComposeTimeoutException; idling the main looper inside the lambda is what lets the paused
     * looper make progress between checks.
     */
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); condition() }
    /**
     * Throws NullPointerException if App.backstack has not been set yet, and
     * NoSuchElementException if the stack is empty.
     */
    private fun top() = App.backstack!!.elements.value.all.last()

    private fun screenshot(name: String) {
        // Three 500 ms clock advances, each followed by settle(), let animations finish and late
        // data arrive before the view is drawn.
        repeat(3) { rule.mainClock.advanceTimeBy(500); settle() }
        val view = activity.window.decorView
        // The bitmap takes the decor view's size, so the window must already be laid out (start()
        // calls visible() for that); a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // For example, with shot at 2 and name "profile" this writes
        // target/screenshots/03-profile.png, resolved against the process's working directory.
        val file = File("target/screenshots/%02d-%s.png".format(++shot, name)).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Logs the route of the top screen rather than the file name, so the output shows where
        // the app actually was when the picture was taken.
        println("StartApp: ${top().route} -> $file")
    }

    /**
     * Fills and submits the login form, then waits until the profile of the server just added is
     * showing; used both for the first server and after "Add server".
     */
    private fun login(url: String) {
        // The form may show the URL field at once, or only a "Server" entry that has to be clicked
        // to reveal it; the wait accepts either.
        until { rule.onAllNodesWithText("Server URL").fetchSemanticsNodes().isNotEmpty() || rule.onAllNodesWithText("Server").fetchSemanticsNodes().isNotEmpty() }
        // Clicks "Server" only when the URL field is not there yet, so a second call does not
        // toggle the field away.
        if (rule.onAllNodesWithText("Server URL").fetchSemanticsNodes().isEmpty()) rule.onNodeWithText("Server").performClick()
        rule.onNodeWithText("Server URL").performTextReplacement(url)
        rule.onNodeWithText("Username").performTextReplacement("root")
        rule.onNodeWithText("Password").performTextReplacement("root")
        screenshot("login")
        // Only a "Log in" node with a scrollable ancestor is taken, and it is scrolled into view
        // first because it may lie below the visible part of the form.
        rule.onAllNodes(hasText("Log in") and hasAnyAncestor(hasScrollAction()))[0].performScrollTo().performClick()
        // Reaching Profile alone is not enough; the next wait for the URL text makes sure the
        // profile shows this server and not the earlier one.
        until { top() is NavTarget.Profile }
        until { rule.onAllNodesWithText(url).fetchSemanticsNodes().isNotEmpty() }
        screenshot("profile")
    }

    /** Opens the screen of the profile named. */
    private fun open(name: String) {
        // Requiring a scrollable ancestor keeps the match inside the profile's list, so that
        // labels also shown outside it, such as the bottom tabs "Events" and "Alerts", are not
        // clicked by mistake.
        val row = hasText(name) and hasAnyAncestor(hasScrollAction())
        until { rule.onAllNodes(row).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(row)[0].performScrollTo().performClick()
        // Any screen other than Profile counts as opened; which screen it actually is never gets
        // checked.
        until { top() !is NavTarget.Profile }
    }

    /**
     * Pops the backstack directly instead of pressing the system back button; if the popped stack
     * does not end at Profile, until() times out.
     */
    private fun back() {
        App.backstack!!.pop()
        until { top() is NavTarget.Profile }
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens each screen of the profile named, shoots it and goes back. */
    private fun walk(vararg names: String) = names.forEach { name ->
        open(name)
        // The route becomes the file name, so each picture is named after the screen that was
        // actually reached, not after the row's label.
        screenshot(top().route)
        back()
    }

    /**
     * Launches the stand-in's first macro (then the audit log); a plate search with a wildcard, then with an empty plate;
     * a face search of a person's picture shared with the app.
     */
    private fun useSearchesAndActions(data: StubData) {
        // first() throws NoSuchElementException when the stub data has no macros.
        val macro = data.macros.first().name
        open("Actions")
        until { shown(macro) }
        rule.onNodeWithText(macro).performClick()
        // A second node carrying the macro's name is taken as the sign that the launch went
        // through; the wait requires exactly two.
        until { rule.onAllNodesWithText(macro).fetchSemanticsNodes().size == 2 }
        screenshot("actions-launched")
        back()
        walk("Audit")
        // Collects every plate of every detector of every camera, in that order; plates[0] drives
        // the wildcard search.
        val plates = data.cameras.flatMap { c -> c.detectors.flatMap { it.plates } }
        // The first pattern replaces the first character of plates[0] with ? and keeps the next
        // three, then adds *; for a plate "A123BC" it gives "?123*". The second pattern is empty.
        for (pattern in listOf("?" + plates[0].substring(1, 4) + "*", "")) {
            open("Plate search")
            rule.onNodeWithText("Plate (* and ? as wildcards)").performTextReplacement(pattern)
            rule.onNodeWithText("Search").performClick()
            // With the empty pattern, the search counts as unrestricted once any plate other than
            // the first shows up. If there is only one plate, drop(1) is empty and this wait times
            // out.
            until { if (pattern.isEmpty()) plates.drop(1).any(::shown) else shown(plates[0]) }
            screenshot(if (pattern.isEmpty()) "plates-all" else "plates-wildcard")
            back()
        }
        // The picture lives in the app's own cache directory and is passed as a file Uri in an
        // ACTION_SEND intent, the way a share from another app arrives.
        val picture = File(activity.cacheDir, "person.png")
        // Frames.person draws the picture for the first person's name, encoded to PNG with ImageIO
        // on the JVM side.
        picture.outputStream().use { ImageIO.write(Frames.person(data.persons.first().name), "png", it) }
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)))
        until { top() is NavTarget.Face }
        // Any text containing a percent sign is taken as the sign that face results have been
        // shown.
        until { rule.onAllNodesWithText("%", substring = true).fetchSemanticsNodes().isNotEmpty() }
        screenshot("face-shared-picture")
        back()
    }

    @Test
    fun start() {
        val axxonNext = StubServer().start()
        val intellect = intellectServer().start()
        try {
            // setup() takes the activity through create, start and resume; visible() attaches its
            // window, which gives the decor view a size for screenshot().
            controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
            activity = controller.get()
            login(axxonNext.url)
            // Every row is opened, shot and left in this order; each one must exist in the profile
            // of the first server, otherwise open() times out.
            walk("Events", "Alerts", "Map", "Floor plans", "Audit", "Face search", "Plate search", "Motion search", "Dashboards",
                "Actions", "Arming", "Statistics", "Bookmarks", "Push notifications", "Local notifications", "Server information", "Debug")
            useSearchesAndActions(axxonNext.state.data)
            for (tab in listOf("Cameras", "Events", "Alerts")) {
                // Matching the Tab role picks the bottom-bar entry and not a profile row or a
                // title with the same text.
                rule.onAllNodes(hasText(tab) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[0].performClick()
                // Only leaving the "profile" route is awaited; the route of the tab actually
                // reached ends up in the file name.
                until { top().route != "profile" }
                screenshot("tab-${top().route}")
            }
            // the alerts that the stand-in's face detector raised: one opened and its review begun
            until { rule.onAllNodesWithText("faceAppeared").fetchSemanticsNodes().isNotEmpty() }
            // Opens the first alert whose text is the face detector's event type.
            rule.onAllNodesWithText("faceAppeared")[0].performClick()
            until { rule.onAllNodesWithText("Needs reaction").fetchSemanticsNodes().isNotEmpty() }
            // The last node with "Needs reaction" is the one clicked, after it is scrolled into
            // view.
            rule.onAllNodesWithText("Needs reaction").onLast().performScrollTo().performClick()
            until { rule.onAllNodesWithText("Cancel").fetchSemanticsNodes().isNotEmpty() }
            screenshot("alert-review")
            // An intent with no action, carrying only cameraId and serverId extras as a push
            // would; serverId comes from the current prefs, so the camera is looked up on the
            // server that is logged in.
            controller.newIntent(Intent().putExtra("cameraId", "hosts/Server1/DeviceIpint.1/SourceEndpoint.video:0:0")
                .putExtra("serverId", App.component.prefs().serverId))
            until { top() is NavTarget.Camera }
            screenshot("camera")
            // No wait follows this pop; the Profile tab click and the wait for Profile after it
            // cover that.
            App.backstack!!.pop()
            rule.onAllNodes(hasText("Profile") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[0].performClick()
            until { top() is NavTarget.Profile }
            rule.onNodeWithText("Settings").performScrollTo().performClick()
            until { top() is NavTarget.SettingsScreen }
            screenshot("settings")
            App.backstack!!.pop()
            until { top() is NavTarget.Profile }
            // Account, then Add server, leads to the Login screen, where the second login() adds
            // the Intellect server next to the first one.
            rule.onNodeWithText("Account").performScrollTo().performClick()
            rule.onNodeWithText("Add server").performClick()
            until { top() is NavTarget.Login }
            login(intellect.url)
            // Only the rows that this server's profile offers are walked.
            walk("Floor plans", "Face search", "Plate search", "Persons", "Barcode scanner", "Scanner")
        } finally {
            // Replacing the content with an empty composition disposes the screens' composables
            // while both servers are still up; the servers are stopped only after that.
            activity.setContent { }
            axxonNext.stop()
            intellect.stop()
        }
    }
}
