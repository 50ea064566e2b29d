/*
 * Adapts a TimelineInteraction into a no-argument function that calls setExportIntervalStart on
 * each invocation.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

internal class TimelineExportStartReset(private val interaction: TimelineInteraction) : () -> Unit {
    override fun invoke() {
        interaction.setExportIntervalStart()
    }
}
