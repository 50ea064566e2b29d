/*
 * Shows the video-playback error panel when invoked from an AnimatedVisibilityScope. It draws a
 * Material3 Card with medium shape, surface container color and large-margin padding. The card's
 * ColumnScope is handed to a CameraViewErrorContent built from the same timeline state, restart
 * timer and context, which draws the message, countdown and progress bar.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pelrafen.utils.ui.theme.Margin

class CameraViewErrorAnimated(
    private val stateTimeline: TimelineState,
    private val restartTimer: State<Int>,
    private val context: Context,
) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        animatedVisibilityScope
            .apply {
                // This is a plain object rather than a remembered one, so a new instance is built
                // on every recomposition of this function.
                val constraintContent = CameraViewErrorContent(
                    stateTimeline, restartTimer, context
                )
                Card(
                    modifier = Modifier.padding(Margin.L),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors().copy(
                        containerColor = MaterialTheme.colorScheme.surface,
                    )
                ) {
                    constraintContent(this)
                }
            }
    }
}
