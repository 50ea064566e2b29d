/*
 * Function object that advances the timeline by one step on each call.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

class StepForwardAction(private val interaction: TimelineInteraction) : () -> Unit {
    override fun invoke() {
        interaction.stepForward()
    }
}
