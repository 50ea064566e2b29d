/*
 * Forwards each integer speed selection unchanged to the timeline interaction's onSpeedChange.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

class SpeedChangeAction(
    private val interaction: TimelineInteraction
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        interaction.onSpeedChange(i)
    }
}
