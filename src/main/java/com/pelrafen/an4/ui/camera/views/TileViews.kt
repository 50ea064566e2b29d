/*
 * Small composables that make up one camera tile: the picture, the name badge, a no-video notice,
 * feature icons and an alarm badge. They read from CameraViewState and TimelineState but hold no
 * state of their own. MediaView embeds the VideoView given by the caller instead of creating a
 * player. The text overlays share one half-transparent black scrim, so white text stays readable
 * over any frame.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.OpenWith
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.ui.camera.Feature
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.camera.VideoState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/**
 * Black at 50% alpha, used behind CameraName and CameraState.
 */
private val scrim = Color.Black.copy(alpha = 0.5f)

/**
 * The camera's picture: a frame (Snapshot) or the video view that plays state.video's URL or bytes,
 * with a spinner while the player waits.
 */
@Composable
fun MediaView(modifier: Modifier = Modifier, state: CameraViewState, timelineState: TimelineState, exoVideoView: VideoView) =
    Box(modifier, contentAlignment = Alignment.Center) {
        // The video state picks the picture. A Snapshot draws its bitmap fitted whole inside the
        // tile, both play variants host the same VideoView, and null draws nothing beneath the
        // spinner.
        when (val video = state.video) {
            is VideoState.Snapshot ->
                Image(video.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            is VideoState.PlayUrl, is VideoState.PlayData -> AndroidView({ exoVideoView }, Modifier.fillMaxSize())
            null -> {}
        }
        // The spinner depends on the player's loading state, not on the video kind, so it can also
        // show over a snapshot.
        if (timelineState.playerProgress is Loading.Progress) CircularProgressIndicator()
    }

/**
 * One line of white small text on the rounded scrim, with a long name cut by an ellipsis. The
 * caller's modifier comes before background, so its size and offset apply to the whole badge.
 */
@Composable
fun CameraName(modifier: Modifier = Modifier, state: CameraViewState) = Text(
    state.name,
    modifier.background(scrim, MaterialTheme.shapes.small).padding(horizontal = Margin.S),
    color = Color.White,
    fontSize = Font.S,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
)

/** Why the camera shows no video. */
@Composable
fun CameraState(modifier: Modifier = Modifier, icon: ImageVector, message: String) =
    Column(modifier.background(scrim, MaterialTheme.shapes.small).padding(Margin.S), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = Color.White)
        Text(message, color = Color.White, fontSize = Font.S)
    }

/**
 * Maps each feature to its icon, and several features share one icon: both NoArchive and NoRecord
 * draw the history icon. Any feature not listed maps to null.
 */
private fun Feature.icon(): ImageVector? = when (this) {
    Feature.Telemetry -> iconz.OpenWith
    Feature.Speaker -> iconz.VolumeUp
    Feature.Mic -> iconz.Mic
    Feature.GeoMap -> iconz.Place
    Feature.NoArchive, Feature.NoRecord -> iconz.History
    Feature.NoLive, Feature.NoConnection -> iconz.CloudOff
    else -> null
}

/** The icons of the camera's features. */
@Composable
fun FeaturesRow(modifier: Modifier = Modifier, items: List<Feature>) =
    Row(modifier.padding(Margin.T), Arrangement.spacedBy(Margin.T)) {
        // mapNotNull drops features without an icon, so a list of only unmapped features draws an
        // empty padded row.
        items.mapNotNull { it.icon() }.forEach { Icon(it, contentDescription = null, Modifier.size(Size.XXS), tint = Color.White) }
    }

/** The camera's active alarms; nothing when there are none. */
@Composable
fun AlertsItem(count: Int) {
    // A count of zero or below emits nothing.
    if (count > 0) AlertsItemContent(count).Content()
}
