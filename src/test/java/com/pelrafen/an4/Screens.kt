/*
 * Keeps the activities a test shows so that end can tear them down. show builds and resumes an
 * activity, records it and sets its Compose content. end disposes each live activity's
 * composition, clears its view models and removes its window. It then runs the main looper, so
 * pending Compose work finishes before the next test. end expects the first child of the content
 * view to be a ComposeView, as setContent creates; otherwise the cast throws.
 */
package com.pelrafen.an4

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The screens a test shows, ended after it (compositions, models, windows), so that none keeps Compose busy in a later test. */
object Screens {
    /**
     * Shared by every test in the run, since this is an object; end empties it.
     */
    private val shown = mutableListOf<ComponentActivity>()

    fun show(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { shown += it; it.setContent(content = content) }

    /** Ends the screens shown and the other activities given. */
    fun end(vararg others: ComponentActivity) {
        (shown + others).filter { !it.isDestroyed }.forEach {
            (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).disposeComposition()
            // Clearing the store lets the activity's view models run onCleared now.
            it.viewModelStore.clear()
            // Detaches the decor view from the window manager at once instead of on a later frame.
            it.windowManager.removeViewImmediate(it.window.decorView)
        }
        // Activities given only as arguments were never in the list, so clearing it forgets only
        // the shown ones.
        shown.clear()
        // Advances the main looper's clock by one second and runs the tasks that are then due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
