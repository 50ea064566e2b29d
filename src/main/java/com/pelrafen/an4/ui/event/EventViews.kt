/*
 * Building blocks for event screens: text lines for time, source, type and description, alert
 * state and priority labels, the event picture with its loading state, a looping clip player,
 * sharing, the action chip row and the review comment dialog. The text helpers take plain strings
 * from EventItemState and drop empty ones. Alert visuals come from AlertSeverityPresentation, and
 * the action chips report the user's choice through an onAction callback.
 */
package com.pelrafen.an4.ui.event

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.ColorRes
import androidx.annotation.OptIn
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.model.axxonnext.alerts.Priority
import com.pelrafen.model.axxonnext.alerts.Severity
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import java.io.File

@Composable
fun EventTime(time: String, style: TextStyle = MaterialTheme.typography.titleMedium) = Text(time, style = style)

@Composable
fun EventDuration(duration: Long, style: TextStyle) = Text(stringResource(R.string.event_duration, duration), style = style)

@Composable
fun EventSource(source: String, style: TextStyle) = Text(source, style = style, maxLines = 1)

@Composable
fun EventDetectorName(detectorName: String) = EventLine(detectorName)

@Composable
fun EventEventType(eventType: String) = EventLine(eventType)

@Composable
fun EventDescription(description: String) = EventLine(description)

/**
 * Empty text emits no Text at all, so a missing field takes no space in the layout.
 */
@Composable
private fun EventLine(text: String) {
    if (text.isNotEmpty()) Text(text, style = MaterialTheme.typography.bodySmall)
}

/** How an alert's state (or, once closed, its severity) is named, drawn and coloured. */
class AlertSeverityPresentation(@StringRes val nameResId: Int, val image: ImageVector, @ColorRes val colorResId: Int) {
    companion object {
        /**
         * State wins over severity. An alert in reaction or processing shows that state whatever
         * its severity, and only other states fall through to the severity. A severity not listed
         * counts as unclassified. For example, state processing with severity alarm shows the
         * processing label, icon and colour.
         */
        fun of(state: State, severity: Severity) = when {
            state == State.reaction -> AlertSeverityPresentation(R.string.alert_reaction, iconz.NotificationImportant, R.color.alert_reaction)
            state == State.processing -> AlertSeverityPresentation(R.string.alert_processing, iconz.HourglassTop, R.color.alert_processing)
            severity == Severity.alarm -> AlertSeverityPresentation(R.string.alert_severity_alarm, iconz.Report, R.color.alert_alarm)
            severity == Severity.warning -> AlertSeverityPresentation(R.string.alert_severity_warning, iconz.Warning, R.color.alert_warning)
            severity == Severity.false_ -> AlertSeverityPresentation(R.string.alert_severity_false, iconz.ThumbDown, R.color.alert_false)
            else -> AlertSeverityPresentation(R.string.alert_severity_unclassified, iconz.NotificationImportant, R.color.alert_unclassified)
        }
    }
}

/** The alert's state and reviewer; with onClick it is a button. */
@Composable
fun AlertSeverityView(alertData: AlertState, onClick: (() -> Unit)? = null) {
    val presentation = AlertSeverityPresentation.of(alertData.state, alertData.severity)
    val color = colorResource(presentation.colorResId)
    // The clickable is added only when onClick is given, so read-only uses get no touch target or
    // ripple.
    Row(
        Modifier.then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = Margin.XS),
        Arrangement.spacedBy(Margin.S), Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description; the name beside it carries the
        // meaning in the same colour.
        Icon(presentation.image, contentDescription = null, tint = color)
        Text(stringResource(presentation.nameResId), color = color, style = MaterialTheme.typography.titleSmall)
        if (alertData.reviewer.isNotEmpty()) Text(alertData.reviewer, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun AlertPriorityView(priority: Priority) {
    // Priority.none draws nothing; any other priority shows its enum name inside the
    // alert_priority text.
    if (priority != Priority.none) Text(stringResource(R.string.alert_priority, priority.name), style = MaterialTheme.typography.bodySmall)
}

/** The event's picture, a wait while it loads, a sign where it failed, and the watermark over it. */
@Composable
fun ImageViewWithLoading(modifier: Modifier = Modifier, image: Bitmap?, loadingSnapshot: Loading, watermarkText: String) =
    Box(modifier.defaultMinSize(Size.H, Size.H * 9 / 16), contentAlignment = Alignment.Center) {
        // When present, the image is cropped to fill the box. The minimum size above keeps an area
        // Size.H wide and 9/16 of that tall even without an image, so the spinner or error icon
        // has room.
        if (image != null) {
            Image(image.asImageBitmap(), contentDescription = null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        // Drawn after the image, so a spinner or broken-image icon sits over any picture already
        // shown; other Loading states add nothing.
        when (loadingSnapshot) {
            is Loading.Progress -> CircularProgressIndicator()
            is Loading.Error -> Icon(iconz.BrokenImage, contentDescription = null)
            else -> {}
        }
        // Drawn last, so the watermark lies over both the picture and the loading indicators.
        Watermark(watermarkText)
    }

@Composable
private fun Watermark(text: String) {
    // Half-transparent white, so the picture stays visible under the text.
    if (text.isNotEmpty()) Text(text, color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.titleLarge)
}

/** Plays the event's clip (a file) with ExoPlayer, over and over, under the watermark. */
@OptIn(UnstableApi::class)
@Composable
fun VideoViewExo(videoUri: Uri, watermark: String) {
    val context = LocalContext.current
    // A new player is built only when videoUri changes. The DisposableEffect keyed on the player
    // releases the old one on that change or when the view leaves, so each player is released
    // once.
    val player = remember(videoUri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(videoUri))
            // REPEAT_MODE_ONE replays the single item without end, and playWhenReady starts
            // playback as soon as prepare has buffered enough.
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
        }
    }
    DisposableEffect(player) { onDispose { player.release() } }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize())
        Watermark(watermark)
    }
}

/** Shares the event's text and, once loaded, its picture. */
fun shareContent(context: Context, state: EventItemState) {
    // The lines are dateNtime, source, detector, type and description in that order, with empty
    // ones skipped; an event with only a time and a source shares two lines.
    val text = listOf(state.dateNtime, state.source, state.detector, state.type, state.description)
        .filter { it.isNotEmpty() }.joinToString("\n")
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    state.image?.let { image ->
        val file = File(context.cacheDir, "event.jpg")
        // Every share writes the same cache file, event.jpg, replacing the previous picture, at
        // JPEG quality 90.
        file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // With a picture the MIME type switches to image/jpeg, the text stays as EXTRA_TEXT, and
        // the receiving app gets read access to the content URI from FileProvider.
        intent.setType("image/jpeg").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.log_provider", file))
    }
    // NEW_TASK lets this start from a Context that is not an Activity; the chooser has no title.
    context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The event's go-to actions and share; Archive hands on the event's state (its time). */
@kotlin.OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColumnScope.EventActionButtons(state: EventItemState, onAction: (Action) -> Boolean) =
    FlowRow(Modifier.align(Alignment.CenterHorizontally), Arrangement.spacedBy(Margin.S)) {
        // Each action in state.actions becomes one chip, in the given order; any action not listed
        // below, Share included, gets the share label and icon.
        state.actions.forEach { action ->
            val (label, icon) = when (action) {
                is Action.Live -> R.string.to_live to iconz.Videocam
                is Action.Archive -> R.string.to_archive to iconz.Archive
                is Action.GeoMap -> R.string.map to iconz.Map
                is Action.Plan -> R.string.nav_plan to iconz.Layers
                is Action.Face -> R.string.nav_face to iconz.Face
                is Action.LPR -> R.string.nav_auto to iconz.DirectionsCar
                else -> R.string.share to iconz.Share
            }
            // A tapped Archive chip is replaced by a new Archive carrying this state, so the
            // handler learns the event's time; other actions pass through unchanged. A disabled
            // chip is still shown but ignores taps.
            AssistChip(
                onClick = { onAction(if (action is Action.Archive) Action.Archive(state) else action) },
                label = { Text(stringResource(label)) },
                enabled = action.enabled,
                leadingIcon = { Icon(icon, contentDescription = null) },
            )
        }
    }

/** Asks for the comment of an alert's review. */
@Composable
fun DialogAlertMessageInput(value: String, onTextChange: (String) -> Unit, onSendMessage: () -> Unit, onDismiss: () -> Unit) =
    Dialog1(onDismiss, stringResource(R.string.alert_comment)) {
        OutlinedTextField(value, onTextChange, label = { Text(stringResource(R.string.alert_comment)) })
        // Submit sends first and then dismisses, so the dialog closes after every send; the typed
        // text lives with the caller through value and onTextChange.
        DialogButtons(onSubmit = { onSendMessage(); onDismiss() }, onDismiss = onDismiss, text = R.string.alert_send)
    }
