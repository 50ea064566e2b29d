/*
 * Turns usage events into tagged log lines. Each public method picks an event name and formats its
 * value, and log drops everything while disabled.
 */
package com.pelrafen.utils

import timber.log.Timber

/**
 * The app's usage events. No analytics service is called: while enabled, each event goes to the
 * app log (and so to the collected log files) under the tag "Analytics".
 */
class Analytics {
    /**
     * Starts enabled; the setter is private, so changes go through setEnabled.
     */
    var isEnabled = true
        private set

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    fun screenShown(name: String) = log("screen", name)

    fun uiAction(screen: String, action: String) = log("ui", "$screen: $action")

    fun timelineAction(action: String) = log("timeline", action)

    fun cloudLogin(provider: String) = log("cloud_login", provider)

    fun directLogin(isDemo: Boolean) = log("direct_login", if (isDemo) "demo" else "server")

    fun groupItemSelected(name: String, type: String) = log("group", "$type: $name")

    private fun log(event: String, value: String) {
        // Checked on each call, so disabling takes effect at once. The line shows the event and
        // then the value: uiAction("Live", "zoom") logs "ui Live: zoom".
        if (isEnabled) Timber.tag("Analytics").i("%s %s", event, value)
    }
}
