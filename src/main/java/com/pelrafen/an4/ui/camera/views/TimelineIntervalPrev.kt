/*
 * Adapts a TimelineInteraction into a no-argument function that calls intervalPrev on each
 * invocation.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

internal class TimelineIntervalPrev(private val interaction: TimelineInteraction) : () -> Unit {
    override fun invoke() {
        interaction.intervalPrev()
    }
}
