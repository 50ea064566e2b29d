/*
 * Starts the app and holds the state its screens share. onCreate plants a debug log tree, builds
 * the AppComponent, writes the preference defaults and starts log collection when that mode is on.
 * A lifecycle callback keeps the last resumed activity, so picture-in-picture parameters can be
 * set from anywhere.
 */
package com.pelrafen.an4

import android.app.Activity
import android.app.Application
import android.app.PictureInPictureParams
import android.os.Build
import android.os.Bundle
import com.bumble.appyx.components.backstack.BackStack
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.utils.LogCollection
import timber.log.Timber
import java.lang.ref.WeakReference

/** The application: makes the component and keeps what the screens share (the back stack, the shown activity). */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // The treeCount check keeps a second DebugTree from being planted when one already is,
        // which would log every line twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        component = AppComponent(this)
        val prefs = component.prefs()
        // initDefaults runs before the logsCollectionMode read below, so that read sees the
        // written defaults.
        prefs.initDefaults()
        if (prefs.logsCollectionMode) LogCollection.start(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Only resume updates current, so a paused activity stays there until another one
                // resumes; the WeakReference still lets it be collected.
                current = WeakReference(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    companion object {
        /**
         * Reading component before onCreate has set it throws
         * UninitializedPropertyAccessException, and the private setter means only App assigns it.
         */
        lateinit var component: AppComponent
            private set

        /** The navigation of the shown main screen; null while there is none. */
        var backstack: BackStack<NavTarget>? = null

        private var current: WeakReference<Activity>? = null

        /** Sets the picture-in-picture parameters of the shown activity. */
        fun setPipParams(params: PictureInPictureParams?) {
            // setPictureInPictureParams exists only from API 26, so older devices skip the call; a
            // null params, or no live resumed activity, also makes it do nothing.
            if (params != null && Build.VERSION.SDK_INT >= 26) current?.get()?.setPictureInPictureParams(params)
        }
    }
}
