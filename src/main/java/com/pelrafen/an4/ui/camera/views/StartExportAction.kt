/*
 * Click handler with no arguments that starts the export through the timeline interaction.
 */
package com.pelrafen.an4.ui.camera.views

import com.pelrafen.an4.ui.camera.TimelineInteraction

class StartExportAction(
    private val interaction: TimelineInteraction
) : () -> Unit {

    override fun invoke() {
        interaction.startExport()
    }
}
