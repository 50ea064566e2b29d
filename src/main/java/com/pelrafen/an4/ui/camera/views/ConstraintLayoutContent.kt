/*
 * Builds the camera tile inside a ConstraintLayout scope. It always composes a 16:9 media view.
 * When there is room, it also composes a name, a state label, the enabled features and an
 * alerts/FPS column, all pinned to the media view's reference. Each composition writes the tracker
 * that the measure policies read, resets and refills the scope, then registers a side effect that
 * carries the scope, start/end and channel.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.alerts.AlertsState
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

import kotlinx.coroutines.channels.Channel

/**
 * Implementing a composable function type lets one instance serve as the ConstraintLayout content
 * lambda.
 */
private data class ConstraintLayoutContent(
    val contentTracker: MutableState<Unit>,
    val compositionSource: Ref<CompositionSource>,
    val scope: ConstraintLayoutScope,
    val channel: Channel<Unit>,
    val start: MutableState<Dp?>,
    val end: MutableState<Dp?>,
    val state: CameraViewState,
    val tlstate: TimelineState?,
    val exoVideoView: ExoVideoView,
    val hasPlace: Boolean,
    val alstate: AlertsState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both measure policies read this state, so writing it here ties each recomposition of the
        // content to a new measure pass.
        contentTracker.value = Unit
        // Marks the content as the composition source only if nothing set one before; a value that
        // is already set is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the previous composition's state in the scope so the references below start fresh
        // on each recomposition.
        scope.reset()
        with(scope) {
            // the sixth reference is created but not placed
            val (camera, name, features, status, stateLabel, spare) = scope.createRefs()
            // Clip comes before background so the surface color stays inside the 8 dp rounded
            // corners.
            val modifier = Modifier
                .aspectRatio(16f / 9f)
                .constrainAs(camera, defaultConstraints)
                .clip(
                    shape = RoundedCornerShape(8.dp)
                )
                .background(MaterialTheme.colorScheme.surface)
            // tlstate must be non-null here, or !! throws, even when hasPlace is false.
            MediaView(modifier = modifier, state = state, tlstate = tlstate!!, videoView = exoVideoView)
            state.buffer.cap
            if (hasPlace) {
                // Each constraint block is remembered on the camera reference and rebuilt only
                // when that reference changes; without hasPlace none of these children are
                // composed.
                CameraName(
                    modifier = Modifier
                        .constrainAs(
                            name, remember(camera) { constrainToReference(camera) }
                        )
                        .height(Size.t),
                    cameraViewState = state,
                )

                // Disabled wins over disconnected: enabled=false shows the VideocamOff label
                // whatever active is, enabled=true with active=false shows LinkOff, and both true
                // show no label.
                if (!state.enabled) {
                    CameraState(
                        modifier = Modifier.constrainAs(
                            stateLabel,
                            remember(camera) { disabledConstraints(camera) }
                        ),
                        image = iconz.VideocamOff,
                        text = stringResource(id = R.string.not_active)
                    )
                } else if (!state.active) {
                    CameraState(
                        modifier = Modifier.constrainAs(
                            stateLabel,
                            remember(camera) { inactiveConstraints(camera) }
                        ),
                        image = iconz.LinkOff,
                        text = stringResource(id = R.string.no_connection)
                    )
                }

                // Only features mapped to true pass: A=true, B=false yields [A].
                FeaturesRow(
                    modifier = Modifier.constrainAs(
                        features,
                        remember(camera) { featuresConstraints(camera) }
                    ),
                    features = state.features.filterValues { it }.keys.toList()
                )

                Column(
                    modifier = Modifier.constrainAs(
                        status,
                        remember(camera) { statusConstraints(camera) }),
                    verticalArrangement = Arrangement.spacedBy(Margin.t),
                    horizontalAlignment = Alignment.Start
                ) {
                    AlertsItem(Modifier, alstate.items.size)
                    FpsView(text = state.info.toString())
                }
            }
        }
        // SideEffect runs after each successful composition; the effect is remembered on scope and
        // channel only, so new start or end state objects would not replace it.
        SideEffect(
            remember(scope, channel) {
                ConstraintLayoutSideEffect(scope, start, end, channel)
            }
        )
    }
}
