/*
 * Builds the camera timeline's control panel as a callable object: invoke() emits every control,
 * each tagged with a layoutId string that the surrounding layout uses to place it. Whether each
 * control is enabled comes from the constructor flags (compact, hasArchive, isExport) combined
 * with TimelineState. Clicks are wrapped in small action objects that forward to
 * TimelineInteraction, or to Ruler for zoom and ruler gestures. Zoom limits and the displayed time
 * are read from the state holders passed in, so changes to them recompose this content.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.FirstPage
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.LastPage
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.SubtitlesOff
import androidx.compose.material.icons.rounded.VolumeMute
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.viewinterop.AndroidView
import com.pelrafen.an4.ui.camera.CameraFeatureState
import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ButtonsRegulator
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import java.util.Date

/**
 * Content of the timeline's constraint layout: playback, interval, export,
 * sound, speed and zoom controls, the time labels and the ruler.
 */
internal class TimelineViewConstraintLayoutContent(
    private val state: TimelineState,
    private val compact: Boolean,
    private val hasArchive: Boolean,
    private val isExport: Boolean,
    private val interaction: TimelineInteraction,
    private val ruler: Ruler,
    private val onTimePickerClick: () -> Unit,
    private val canZoomInDelegate: MutableState<Boolean>,
    private val canZoomOutDelegate: MutableState<Boolean>,
    private val timeDelegate: MutableLongState
) {
    /**
     * The layoutId strings here must stay identical to the ids the enclosing layout positions;
     * renaming one unpins that control.
     */
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke() {
        // Archive-only controls require archive mode and a non-compact panel. For example,
        // isArchive=true with compact=true turns off stepping, intervals, speed, zoom and export,
        // and drops the ruler.
        val archive = state.isArchive && !compact
        Box(
            Modifier
                .size(Size.M)
                .layoutId("btn_play")
        ) {
            // In live mode the play button is always enabled; in archive mode it waits for
            // hasArchive. The progress content is drawn inside the button.
            RoundButton(
                modifier = Modifier.fillMaxSize(),
                icon = if (state.isPlaying) iconz.Pause else iconz.PlayArrow,
                iconColor = MaterialTheme.colorScheme.primary,
                backgroundColor = MaterialTheme.colorScheme.onPrimary,
                enabled = !state.isArchive || hasArchive,
                onClick = PlaybackToggleAction(state, interaction),
                content = { PlayerProgressContent(state)() }
            )
        }
        // Shows the archive loading status only until hasArchive becomes true; no enter or exit
        // transition is given, so the AnimatedVisibility defaults apply.
        AnimatedVisibility(
            visible = !hasArchive,
            modifier = Modifier.layoutId("archive_status"),
            content = { ArchiveLoadingContent(state)(this) },
        )
        // Ten-second steps are turned off while exporting, so the playhead can't jump during
        // export selection.
        RoundButton(
            modifier = Modifier.layoutId("btn_step_f"),
            icon = iconz.Forward10,
            enabled = archive && !isExport && hasArchive,
            onClick = StepForwardAction(interaction),
        )
        // Same gating as the forward step.
        RoundButton(
            modifier = Modifier.layoutId("btn_step_b"),
            icon = iconz.Replay10,
            enabled = archive && !isExport && hasArchive,
            onClick = TimelineStepBackward(interaction),
        )
        // Unlike the steps, interval navigation has no isExport check, so it stays usable during
        // export.
        RoundButton(
            modifier = Modifier.layoutId("btn_interval_p"),
            icon = iconz.SkipPrevious,
            enabled = archive && hasArchive,
            onClick = TimelineIntervalPrev(interaction),
        )
        RoundButton(
            modifier = Modifier.layoutId("btn_interval_f"),
            icon = iconz.SkipNext,
            enabled = archive && hasArchive,
            onClick = TimelineIntervalNext(interaction),
        )
        // The export range reset buttons check state.isArchive rather than archive. They therefore
        // stay enabled in a compact panel, but only in export mode.
        RoundButton(
            modifier = Modifier.layoutId("btn_export_to"),
            icon = iconz.LastPage,
            backgroundColor = MaterialTheme.colorScheme.primary,
            enabled = isExport && state.isArchive && hasArchive,
            onClick = TimelineExportEndReset(interaction),
        )
        RoundButton(
            modifier = Modifier.layoutId("btn_export_from"),
            icon = iconz.FirstPage,
            backgroundColor = MaterialTheme.colorScheme.primary,
            enabled = isExport && state.isArchive && hasArchive,
            onClick = TimelineExportStartReset(interaction),
        )
        // btn_size sizes both buttons in this row. A HIDDEN feature disables its button but still
        // lays it out.
        Row(
            modifier = Modifier.layoutId("sound_buttons"),
            horizontalArrangement = Arrangement.spacedBy(Margin.M),
            verticalAlignment = Alignment.Top
        ) {
            // Shows VolumeUp only for ENABLED; any other state shows VolumeMute.
            RoundButton(
                modifier = Modifier.size(btn_size),
                icon = if (state.speaker == CameraFeatureState.ENABLED) iconz.VolumeUp else iconz.VolumeMute,
                enabled = !isExport && state.speaker != CameraFeatureState.HIDDEN,
                onClick = TimelineToggleSpeaker(interaction),
            )
            // Disabled while exporting or when subtitles are HIDDEN.
            RoundButton(
                modifier = Modifier.size(btn_size),
                icon = if (state.subtitles == CameraFeatureState.ENABLED) iconz.SubtitlesOff else iconz.Subtitles,
                enabled = !isExport && state.subtitles != CameraFeatureState.HIDDEN,
                onClick = TimelineToggleSubtitles(interaction),
            )
        }
        // Enabled if the archive supports at least one of fast-forward or rewind. No per-direction
        // limits are passed, so both arrows share this single flag.
        ButtonsRegulator(
            modifier = Modifier.layoutId("speed"),
            rewind = iconz.FastRewind,
            accelerate = iconz.FastForward,
            onClick = SpeedChangeAction(interaction),
            enabled =
            archive &&
                    !isExport &&
                    (state.canArchiveFast || state.canArchiveRewind) &&
                    hasArchive,
            fixedPointText = { SpeedLabelContent(state)(this) }
        )
        // Clicks go to the ruler, not to the interaction. The minus side is gated by
        // canZoomInDelegate and the plus side by canZoomOutDelegate; reading .value here
        // recomposes the regulator when the ruler updates them.
        ButtonsRegulator(
            modifier = Modifier.layoutId("zoom"),
            rewind = iconz.Remove,
            accelerate = iconz.Add,
            onClick = ZoomAction(ruler),
            enabled = archive && hasArchive,
            canRewind = canZoomInDelegate.value,
            canAccelerate = canZoomOutDelegate.value,
            fixedPointText = {}
        )
        // Video and image export also require the matching capability flag in the state.
        RoundButton(
            modifier = Modifier.layoutId("btn_export_video"),
            icon = iconz.Download,
            enabled = archive && !isExport && state.canExportVideo && hasArchive,
            onClick = ExportVideoAction(interaction),
        )
        RoundButton(
            modifier = Modifier.layoutId("btn_export_image"),
            icon = iconz.PhotoCamera,
            enabled = archive && !isExport && state.canExportImage && hasArchive,
            onClick = StartExportAction(interaction),
        )
        // Time and date both come from the same millisecond value, so they always describe one
        // instant. Outside archive mode, or before the archive loads, the click becomes a no-op
        // lambda, so the time picker can't open.
        Times(
            modifier = Modifier.layoutId("times"),
            time = tformat.format(Date(timeDelegate.longValue)),
            date = dformat.format(Date(timeDelegate.longValue)),
            onClick = if (state.isArchive && hasArchive) TimePickerClickAction(onTimePickerClick) else ({})
        )
        // The mode switcher and the export start button depend on opposite values of isExport, so
        // one fades out as the other fades in.
        AnimatedVisibility(
            visible = !isExport,
            modifier = Modifier.layoutId("switcher"),
            enter = fadeIn(),
            exit = fadeOut(),
            content = { PlaybackModeSwitcherContent(state, interaction)(this) }
        )
        AnimatedVisibility(
            visible = isExport,
            modifier = Modifier.layoutId("export_start"),
            enter = fadeIn(),
            exit = fadeOut(),
            content = { ExportButtonContent(state, interaction)(this) }
        )
        // The ruler exists in composition only while archive && hasArchive. Leaving that state
        // disposes the AndroidView, and re-entering runs RulerFactory again.
        if (archive && hasArchive) Box(
            Modifier
                .layoutId("ruler")
        ) {
            // The constant keys 2 and 3 keep both gesture coroutines running across
            // recompositions; changing a key would restart that handler. Drag and fling are
            // installed as separate pointerInput blocks on the same view.
            AndroidView(
                factory = RulerFactory(ruler),
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(2) { with(RulerGestureHandler(ruler)) { invoke() } }
                    .pointerInput(3) { with(RulerFlingHandler(ruler)) { invoke() } }
            )
        }
    }
}
