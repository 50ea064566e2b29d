/*
 * Picks what to draw for the camera's current video state: one player's view for URL playback,
 * another player's view for data playback, a still bitmap for snapshots, or an empty placeholder
 * otherwise. Each real content writes its root bounds into the shared contentBounds state, and the
 * placeholder reads those bounds to keep the area the same size between states.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.viewinterop.AndroidView
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.utils.ui.KeepScreenOn
import timber.log.Timber

class VideoContentBox(
    private val stateCamera: CameraViewState,
    private val vlcVideoView: VideoView,
    private val exoVideoView: VideoView,
    private val contentBounds: MutableState<Rect>,
    private val density: Float,
) {
    @Composable
    operator fun invoke(scope: BoxScope, scale: Float, panX: Float, panY: Float) {
        when (stateCamera.video) {
            is VideoState.PlayUrl -> {
                // URL playback shows the vlcVideoView's view, and its position in the root is
                // stored in contentBounds on every layout pass.
                AndroidView(
                    { context -> vlcVideoView.getView(context) },
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        contentBounds.value = coordinates.boundsInRoot()
                    },
                    update = { Timber.d("fei update ${it.javaClass.simpleName}, size=${it.width}x${it.height}") }
                )
            }

            is VideoState.PlayData -> {
                AndroidView(
                    { context -> exoVideoView.getView(context) },
                    modifier = Modifier.onGloballyPositioned { coordinates ->
                        contentBounds.value = coordinates.boundsInRoot()
                        Timber.d("fei PlayData contentBounds=${contentBounds.value}")
                    },
                    update = { Timber.d("fei update ${it.javaClass.simpleName}, size=${it.width}x${it.height}") }
                )
            }

            is VideoState.Snapshot -> {
                // ContentScale.Fit scales the bitmap to fit while keeping its aspect ratio.
                Image(
                    bitmap = stateCamera.video.bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .onGloballyPositioned { coordinates ->
                            val bounds = coordinates.boundsInRoot()
                            // Bounds with a negative top are ignored, so a snapshot placed partly
                            // above the root does not overwrite the stored bounds.
                            if (bounds.top >= 0f) {
                                contentBounds.value = bounds
                                Timber.d("fei Snapshot contentBounds=${contentBounds.value}")
                            }
                        },
                    contentScale = ContentScale.Fit,
                )
            }

            else -> {
                // This empty box takes its size from the last recorded content bounds, so the area
                // does not collapse while no video is shown; until bounds are recorded, it uses
                // whatever the initial Rect holds.
                Box(
                    modifier = Modifier.size(
                        width = contentBounds.value.width.toDp(density),
                        height = contentBounds.value.height.toDp(density),
                    ),
                )
            }
        }
        // Keeps the screen on for any non-null video state, including snapshots.
        if (stateCamera.video != null) {
            KeepScreenOn()
        }
    }
}
