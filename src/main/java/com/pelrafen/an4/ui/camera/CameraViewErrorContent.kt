/*
 * Draws the error message, a countdown to the next playback attempt and a shrinking progress bar.
 * All three come from the timeline's restartVideoDelay and the restartTimer state. Reading
 * restartTimer.value during composition means each timer change recomposes the countdown and the
 * bar.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.pelrafen.an4.R
import com.pelrafen.api.util.StringUtils
import com.pelrafen.utils.ui.theme.Margin
import com.squareup.phrase.Phrase

class CameraViewErrorContent(
    private val stateTimeline: TimelineState,
    private val restartTimer: State<Int>,
    private val context: Context,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        columnScope
            .apply {
                // Milliseconds still to wait. For example, a restartVideoDelay of 10000 with the
                // timer at 7500 gives 2500, which the next line rounds up to 3 seconds.
                val delay = with(stateTimeline) {
                    (restartVideoDelay - restartTimer.value)
                }
                // Whole seconds left until the next attempt, rounded up
                val nextTryIn = ((delay.toLong() + 999) / 1000)
                // The fraction of the delay still remaining, so the bar empties as the timer
                // rises. With 2500 left of 10000 it is 0.25. Flooring the divisor at 1 avoids
                // dividing by zero when restartVideoDelay is 0.
                val progress = delay / maxOf(
                    stateTimeline.restartVideoDelay.toFloat(), 1f
                )
                Column(
                    modifier = Modifier.padding(Margin.M),
                    verticalArrangement = Arrangement.spacedBy(Margin.T),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Keyed by nextTryIn, so the Phrase formatting reruns only when the
                    // whole-second count changes, not on every timer tick. putOptional leaves the
                    // pattern alone if it has no "remaining" key.
                    val remaining = remember(nextTryIn) {
                        Phrase.from(context, R.string.next_try_in)
                            .putOptional(
                                "remaining",
                                StringUtils.formatSecondsToHHMMSS(
                                    context, nextTryIn
                                )
                            )
                            .format()
                            .toString()
                    }
                    Text(
                        text = stringResource(id = R.string.unable_to_play_video),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = remaining,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    LinearProgressIndicator(
                        progress = { progress },
                        color = MaterialTheme.colorScheme.error,
                        strokeCap = StrokeCap.Round,
                    )
                }
            }
    }
}
