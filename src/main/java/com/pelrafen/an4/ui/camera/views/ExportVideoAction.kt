/*
 * Click handler that asks the timeline interaction to export video, always passing true.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

class ExportVideoAction(
    private val interaction: TimelineInteraction
) : () -> Unit {

    override fun invoke() {
        interaction.exportVideo(true)
    }
}
