/*
 * Renders an event item as an image with a column of event details beside it, placed through a
 * ConstraintLayoutScope. Each composition writes the shared contentTracker state, which the
 * measure policy reads. It then records the composition source if none is known and rebuilds its
 * two references from a reset scope. Finally it emits the children and registers a side effect
 * built from the scope, the start and end states and the channel.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.theme.Margin
import kotlinx.coroutines.channels.Channel

private class ConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val start: MutableState<Any?>,
    private val end: MutableState<Any?>,
    private val eventState: EventItemState,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // read by the measure policy, so writing it here triggers a remeasure
        contentTracker.value = Unit

        // Only an Unknown source is replaced, so a source that is already recorded is left as it
        // is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the references from the previous pass, so that createRefs starts again from the
        // same pair on every recomposition.
        scope.reset()
        val onScreen = scope.createRefs()
        // The second reference belongs to the details column and the first to the image. The
        // column links its start to the image's end, so swapping them would change the placement.
        val contentScreen = onScreen.component2()
        val contentScreenConstraints = onScreen.component1()
        // The image is pinned to the parent's top-start corner and sized with IntrinsicSize.Max
        // height.
        ImageViewWithLoading(
            with(scope) {
                Modifier.constrainAs(contentScreenConstraints) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                }
            }.height(IntrinsicSize.Max),
            image = eventState.image,
            loadingSnapshot = eventState.loadingSnapshot,
            watermarkText = eventState.watermarkText,

            )

        // The column is padded by Margin.s, aligned to the parent's top and starts where the image
        // ends, so the details sit to the right of it.
        Column(
            modifier = with(scope) {
                Modifier
                    .padding(Margin.s)
                    .constrainAs(contentScreen) {
                        top.linkTo(parent.top)
                        start.linkTo(contentScreenConstraints.end)
                    }
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Margin.l),
                verticalAlignment = Alignment.Top,
            ) {
                EventTime(
                    event = eventState.time,
                    style = MaterialTheme.typography.bodyMedium
                )
                val eventDurationSec = eventState.durationSec
                // A negative duration hides the duration view. For example, -1 shows only the
                // time, while 0 still shows a duration.
                if (eventDurationSec >= 0) {
                    EventDuration(
                        durationSec = eventDurationSec,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            EventSource(
                eventState.source,
                style = MaterialTheme.typography.bodyMedium
            )
            EventDetectorName(
                eventState.detector
            )
            EventEventType(
                eventState.type
            )
            EventDescription(eventState.description)
            // Alert views appear only when the alert state is not none. The message and its spacer
            // are added only for a non-empty message, and priority always follows severity.
            if (eventState.alertState.state != State.none) {
                AlertSeverityView(alertState = eventState.alertState)
                if (eventState.alertState.message.isNotEmpty()) {
                    Spacer(modifier = Modifier.size(Margin.t))
                    Text(text = eventState.alertState.message)
                }
                AlertPriorityView(eventState.alertState.priority)
            }
        }

        // Keyed on scope and channel only, so the same side-effect object survives recompositions
        // until one of those changes.
        val sideEffect =
            remember(scope, channel) {
                ConstraintLayoutSideEffect(scope, start, end, channel)
            }

        // SideEffect runs the effect after each composition that is applied.
        SideEffect(
            effect = sideEffect
        )
    }
}
