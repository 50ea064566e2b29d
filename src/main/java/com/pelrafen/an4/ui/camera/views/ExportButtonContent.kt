/*
 * Shows the export interval's length on the export button and starts the export on tap.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState
import java.util.TimeZone
import org.apache.commons.lang3.time.FastDateFormat

class ExportButtonContent(
    private val state: TimelineState,
    private val interaction: TimelineInteraction
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Export(
            text = FastDateFormat.getInstance(
                if (state.exportInterval.length < 3600_000L)
                    "mm:ss"
                else "HH:mm:ss",
                TimeZone.getTimeZone("UTC")
            ).format(state.exportInterval.length),
            onClick = { interaction.startExport() }
        )
    }
}
