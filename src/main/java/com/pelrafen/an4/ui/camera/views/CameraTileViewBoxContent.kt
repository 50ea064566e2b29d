/*
 * Draws one camera tile inside a BoxWithConstraints. The class is itself the content lambda, so
 * the box calls invoke with its scope on each composition. The scope's maximum width picks between
 * a bare video view and a full overlay. A ConstraintLayout holds a 16:9 viewport, and in regular
 * mode the name, status icon, feature row and info column are pinned to the viewport's edges. All
 * data is read from the constructor's camera, timeline and alerts states.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.alerts.AlertsState
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.video.exo.ExoVideoView
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

class CameraTileViewBoxContent(
    private val simplify: Boolean,
    private val state: CameraViewState,
    private val tlstate: TimelineState?,
    private val exoVideoView: ExoVideoView,
    private val alstate: AlertsState,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(
        scope: BoxWithConstraintsScope
    ) {
        // Overlays and paddings only on wide tiles outside the simplified mode
        val regular = !simplify && scope.maxWidth > Size.H

        // Start, top and end get Margin.T but the bottom stays flush. The padding is chained after
        // fillMaxSize, so it narrows the space the viewport fills.
        val paddings = if (regular) {
            Modifier.padding(
                start = Margin.T,
                top = Margin.T,
                end = Margin.T,
            )
        } else {
            Modifier
        }

        ConstraintLayout(Modifier.fillMaxSize().then(paddings)) {
            // All refs are created up front. Outside regular mode only viewport is constrained.
            val (
                viewport,
                cameraName,
                features,
                infoPanel,
                iconState,
                placeholder,
            ) = createRefs()

            // The empty constrainAs block leaves the viewport at the layout's top-start, and
            // aspectRatio derives its height from the width: for example, 320dp wide gives 180dp
            // tall. Clipping before background keeps the surface colour inside the 8dp rounded
            // corners.
            MediaView(
                modifier = Modifier
                    .aspectRatio(16f / 9f)
                    .constrainAs(viewport) { }
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surface),
                state = state,
                timelineState = tlstate!!,
                exoVideoView = exoVideoView
            )

            // Each overlay below links to viewport edges, so it follows the video's box rather
            // than the whole tile.
            if (regular) {
                CameraName(
                    modifier = Modifier
                        .constrainAs(cameraName) {
                            top.linkTo(viewport.top)
                            start.linkTo(viewport.start)
                        }
                        .height(Size.T),
                    state = state,
                )

                // Disabled is checked first, so a camera that is both disabled and inactive shows
                // only the VideocamOff state. Both branches reuse the iconState ref because at
                // most one of them renders.
                if (!state.enabled) {
                    CameraState(
                        modifier = Modifier.constrainAs(iconState) { centerTo(viewport) },
                        icon = iconz.VideocamOff,
                        message = stringResource(R.string.not_active)
                    )
                }
                else if (!state.active) {
                    CameraState(
                        modifier = Modifier.constrainAs(iconState) { centerTo(viewport) },
                        icon = iconz.LinkOff,
                        message = stringResource(R.string.no_connection)
                    )
                }

                // Only keys whose flag is true are shown, in map order: {a=true, b=false} yields
                // [a].
                FeaturesRow(
                    modifier = Modifier
                        .constrainAs(features) {
                            top.linkTo(viewport.top)
                            end.linkTo(viewport.end)
                        },
                    items = state.features
                        .filter { it.value }
                        .map { it.key }
                )

                // Pinned to the bottom-start of the viewport, the alerts count sits above the FPS
                // text, Margin.T apart.
                Column(
                    modifier = Modifier.constrainAs(infoPanel) {
                        bottom.linkTo(viewport.bottom)
                        start.linkTo(viewport.start)
                    },
                    verticalArrangement = Arrangement.spacedBy(Margin.T),
                    horizontalAlignment = Alignment.Start,
                ) {
                    AlertsItem(count = alstate.items.size)
                    FpsView(text = state.info.toString())
                }
            }
        }
    }
}
