/*
 * Lays out the camera timeline's control panel: a play/pause button with a busy or progress
 * indicator, step, interval and export-range buttons, speaker and subtitle toggles, speed and zoom
 * regulators, the current time and date, a mode switch or export start button, and the ruler view.
 * Every child is tagged with a layout id, and the enclosing constraint or motion layout positions
 * it; nothing here sets positions itself. Both classes read one TimelineState plus boolean flags,
 * send taps to TimelineInteraction, TimelineState or the Ruler, and read the shared time and zoom
 * states during composition, so a change to any of those states recomposes the panel. Archive-only
 * controls stay disabled unless the stream is in archive mode, the layout is not compact and an
 * archive exists.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.InvalidationStrategy
import androidx.constraintlayout.compose.MotionLayoutScope

import com.pelrafen.an4.ui.camera.CameraFeatureState
import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.utils.ui.ButtonsRegulator
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

import java.util.Date

import unnamed.layoutTag
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.Measurer
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

/**
 * MotionLayout content as a function object: the layout calls invoke with its scope, the current
 * Composer and the changed-bit mask, and the body composes every tagged control. The constructor
 * values are fixed for the life of an instance, so the boolean flags never change here, while
 * time, canZoomIn and canZoomOut are states read again on each run.
 */
private class TimelineViewConstraintContent(
    private val contentTracker: MutableState<Unit>,
    private val invalidationStrategy: InvalidationStrategy,
    private val compositionSource: Ref<CompositionSource>,
    private val state: TimelineState,
    private val compact: Boolean,
    private val hasArchive: Boolean,
    private val isExport: Boolean,
    private val interaction: TimelineInteraction,
    private val ruler: Ruler,
    private val onTimePickerClick: () -> Unit,
    private val canZoomIn: MutableState<Boolean>,
    private val canZoomOut: MutableState<Boolean>,
    private val time: MutableLongState,
) : Function3<MotionLayoutScope, Composer?, Int, Unit> {

    /**
     * Opens three nested replace groups on the given Composer and closes them in reverse order at
     * the end. The composer is non-null-asserted, so a null composer throws before any child is
     * composed. The group keys are fixed integers; changing or reordering them changes how the
     * runtime matches this content across recompositions.
     */
    @Composable
    override fun invoke(scope: MotionLayoutScope, recomposer: Composer?, changed: Int) {

        // This start and the traceEventEnd at the bottom are both guarded by isTraceInProgress, so
        // the event is recorded only while a trace is running.
        if (isTraceInProgress()) {
            traceEventStart(
                284503157,
                changed,
                -1,
                "androidx.constraintlayout.compose.MotionLayout.<anonymous> (MotionLayout.kt:152)",
            )
        }
        // Writes the shared tracker state each time the content runs; the value is always Unit, so
        // only the write carries meaning.
        contentTracker.value = Unit
        // Marks the composition source as Content only when no observed-state callback was given
        // and the source is still Unknown; a source that is already set is left unchanged.
        if (invalidationStrategy.onObservedStateChange == null && compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Outer group for the whole content body; it is closed last, at the bottom of invoke.
        recomposer!!.startReplaceGroup(-2076156842)

        // Second group wrapping the children; the conditional ruler gets its own group nested
        // inside this one.
        recomposer.startReplaceGroup(-1325961698)
        // Archive controls need archive mode and a non-compact layout. For example, isArchive true
        // with compact true gives false, which disables the step, interval, speed, zoom and export
        // buttons and removes the ruler.
        val is_play = state.isArchive && !compact
        // Fixed-size box tagged btn_play; the button fills it, so Size.M sets the slot's size.
        Box(
            modifier = Modifier
                .size(Size.M)
                .layoutId("btn_play"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The icon follows isPlaying. The button is enabled for a live stream, or in archive
            // mode only when an archive exists, so isArchive true with hasArchive false disables
            // it. The click goes to the state together with the interaction, and the state decides
            // what playing action to take.
            RoundButton(
                image = if (state.isPlaying) Iconz.Pause else Iconz.PlayArrow,
                modifier = Modifier.fillMaxSize(),
                backgroundColor = MaterialTheme.colorScheme.primary,
                tint = MaterialTheme.colorScheme.onPrimary,
                enabled = !state.isArchive || hasArchive,
                onClick = { state.onPlayCLicked(interaction) },
                content = {
                    AnimatedVisibility(state.isBusy) {
                        // A small spinner drawn inside the button while state.isBusy is true, in
                        // the button's content color; AnimatedVisibility animates it in and out.
                        CircularProgressIndicator(
                            modifier = Modifier.size(Size.XXS),
                            color = LocalContentColor.current,
                            strokeWidth = Size.XM,
                        )
                    }
                },
            )
        }

        // Shown only when there is no archive; in that case the slot displays the interval text.
        AnimatedVisibility(
            visible = !hasArchive,
            modifier = Modifier.layoutId("archive_status"),
        ) {
            // Renders state.interval through its string form.
            Text(
                modifier = Modifier.padding(Margin.XS),
                text = "${state.interval}",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Both step buttons share one rule: archive controls active, not in export mode, and an
        // archive present.
        RoundButton(
            image = Iconz.Forward10,
            modifier = Modifier.layoutTag("btn_step_f"),
            enabled = is_play && !isExport && hasArchive,
            onClick = { interaction.onStepF() },
        )

        RoundButton(
            image = Iconz.Replay10,
            modifier = Modifier.layoutTag("btn_step_b"),
            enabled = is_play && !isExport && hasArchive,
            onClick = { interaction.onStepB() },
        )

        // The interval buttons drop the export condition, so they stay usable while an export
        // range is being chosen.
        RoundButton(
            image = Iconz.SkipPrevious,
            modifier = Modifier.layoutTag("btn_interval_p"),
            enabled = is_play && hasArchive,
            onClick = { interaction.onIntervalBackward() },
        )

        RoundButton(
            image = Iconz.SkipNext,
            modifier = Modifier.layoutTag("btn_interval_f"),
            enabled = is_play && hasArchive,
            onClick = { interaction.onIntervalForward() },
        )

        // The export-range buttons reverse the step buttons' rule: they work only in export mode.
        // They check state.isArchive directly instead of is_play, so the compact layout does not
        // disable them; btn_export_from below uses the same condition.
        RoundButton(
            image = Iconz.LastPage,
            modifier = Modifier.layoutTag("btn_export_to"),
            tint = MaterialTheme.colorScheme.primary,
            enabled = isExport && state.isArchive && hasArchive,
            onClick = { interaction.onEtaExportTo() },
        )

        RoundButton(
            image = Iconz.FirstPage,
            modifier = Modifier.layoutTag("btn_export_from"),
            tint = MaterialTheme.colorScheme.primary,
            enabled = isExport && state.isArchive && hasArchive,
            onClick = { interaction.onEtaExportFrom() },
        )

        // The speaker and subtitle toggles sit in a row spaced by Margin.M; the row, not each
        // button, carries the layout id.
        Row(modifier = Modifier.layoutId("sound_buttons"), horizontalArrangement = Arrangement.spacedBy(Margin.M)) {
            // The icon is VolumeUp only for ENABLED; any other value shows VolumeMute. The button
            // is disabled in export mode and when the feature is HIDDEN, so a speaker that is
            // neither hidden nor enabled stays tappable.
            RoundButton(
                image = if (state.speaker == CameraFeatureState.ENABLED) Iconz.VolumeUp else Iconz.VolumeMute,
                modifier = Modifier.size(btn_size),
                enabled = !isExport && state.speaker != CameraFeatureState.HIDDEN,
                onClick = { interaction.onToggleSpeaker() },
            )
            // Same enabling rule as the speaker. While subtitles are ENABLED the button shows the
            // SubtitlesOff icon, otherwise the Subtitles icon.
            RoundButton(
                image = if (state.subtitles == CameraFeatureState.ENABLED) Iconz.SubtitlesOff else Iconz.Subtitles,
                modifier = Modifier.size(btn_size),
                enabled = !isExport && state.subtitles != CameraFeatureState.HIDDEN,
                onClick = { interaction.onSubtitlesClicked() },
            )
        }

        // The speed regulator forwards each value straight to the interaction. enableNegative
        // requires archive playback outside export mode, an archive, and support for either fast
        // playback or rewind. The label shows the localized name of state.playSpeed.
        ButtonsRegulator(
            modifier = Modifier.layoutId("speed"),
            labelNegative = Iconz.FastRewind,
            labelPositive = Iconz.FastForward,
            onValueChanged = {
                interaction.onPlaySpeedChanged(it)
            },
            enableNegative = is_play && !isExport && (state.canArchiveFast || state.canArchiveRewind) && hasArchive,
            content = {
                Text(
                    modifier = Modifier
                        .padding(Margin.S),
                    text = stringResource(state.playSpeed.uiName),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )

        // The zoom regulator hands its value to ruler::zoom, and enableNegative follows the
        // archive-control rule. The two value flags come from the shared canZoomIn and canZoomOut
        // states, and reading them here makes a change to either one recompose the panel.
        ButtonsRegulator(
            modifier = Modifier.layoutId("zoom"),
            labelNegative = Iconz.Remove,
            labelPositive = Iconz.Add,
            onValueChanged = ruler::zoom,
            enableNegative = is_play && hasArchive,
            getValueNegative = canZoomIn.value,
            getValuePositive = canZoomOut.value,
            content = {},
        )

        // The video and image export buttons also require the matching canExportVideo or
        // canExportImage capability.
        RoundButton(
            image = Iconz.Download,
            modifier = Modifier.layoutTag("btn_export_video"),
            enabled = is_play && !isExport && state.canExportVideo && hasArchive,
            onClick = { interaction.onExportToVideoClicked() },
        )

        RoundButton(
            image = Iconz.PhotoCamera,
            modifier = Modifier.layoutTag("btn_export_image"),
            enabled = is_play && !isExport && state.canExportImage && hasArchive,
            onClick = { interaction.onExportToImageClicked() },
        )

        // Time and date are both formatted from the same millisecond state value in this
        // composition, so they describe one instant, and each change to time recomposes the panel.
        // The date is tappable only in archive mode with an archive.
        Times(
            modifier = Modifier.layoutId("times"),
            time = tformat.format(Date(time.longValue)),
            date = dformat.format(Date(time.longValue)),
            dateEnabled = state.isArchive && hasArchive,
            onDateClick = { onTimePickerClick() },
        )

        // The switcher and the export start button swap on isExport, each fading in and out, so
        // only one of the two slots is visible once the fade settles.
        AnimatedVisibility(
            visible = !isExport,
            modifier = Modifier.layoutId("switcher"),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The chosen mode goes to TimelineState together with the interaction, not straight to
            // the interaction.
            Switcher(
                modifier = Modifier.padding(Margin.S),
                onValueChanged = { state.onModeChanged(interaction, it) },
            )
        }

        AnimatedVisibility(
            visible = isExport,
            modifier = Modifier.layoutId("export_start"),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Enabled when no video export is running or the running export was aborted. For
            // example, isExportVideoInProcess true with exportProcessAborted false disables it.
            StartExport(
                isEnabled = !state.isExportVideoInProcess || state.exportProcessAborted,
                onClick = { state.onStartExportClicked(interaction, it) },
            )
        }

        // The third group wraps only the conditional ruler, so adding or removing the ruler stays
        // confined to this group; it is the first of the three groups closed at the bottom.
        recomposer.startReplaceGroup(-1012299987)

        // The ruler appears only when archive controls are active and an archive is present; when
        // either turns false, the AndroidView leaves the composition.
        if (is_play && hasArchive) {
            Box(
                modifier = Modifier
                    .layoutId("ruler"),
            ) {
                // Hosts the ruler view at full width. Both pointerInput blocks use constant keys,
                // so their coroutines start once and recomposition does not restart them; they
                // keep the ruler they captured at that time.
                AndroidView(
                    modifier = Modifier
                        .fillMaxWidth()
                        // Keeps the ruler in touch mode while a pointer stays down on it
                        .pointerInput(2) {
                            // Runs once per gesture: it waits for the first pointer down, even one
                            // already consumed, reports the start of touch with that change, then
                            // follows that pointer.
                            awaitEachGesture each@{
                                val down = awaitFirstDown(requireUnconsumed = false).also(
                                    ruler.viewModel::changeFlightModeOnStartTouch,
                                )
                                // Set when the tracked pointer's change is missing from an event
                                // or has been consumed.
                                var wasCanceled: Boolean
                                // The loop continues only while some pointer in the event moved,
                                // so an event without movement, such as a lift in place, also ends
                                // it.
                                do {
                                    // Each event is searched for the change with the down's id;
                                    // other pointers matter only to the loop condition.
                                    val event: PointerEvent = awaitPointerEvent()
                                    val change: PointerInputChange? =
                                        event.changes.find { it.id == down.id }
                                    // A missing or consumed change stops tracking at once, before
                                    // the movement check.
                                    wasCanceled = change == null || change.isConsumed
                                    if (wasCanceled) {
                                        break
                                    }
                                } while (event.changes.any { it.positionChanged() })
                                // The end of touch is reported on every exit path: a stop in
                                // movement, a missing change or a consumed change. The drag
                                // handler below also reports the end on drag end or cancel, so one
                                // gesture can report the end more than once.
                                ruler.viewModel.changeFlightModeOnEndTouch()
                            }
                        }
                        .pointerInput(3) {
                            // Vertical drags resize the ruler: each change is consumed and its
                            // vertical delta in pixels is passed to changeHeight. Drag end and
                            // drag cancel both report the end of touch to the view model.
                            detectVerticalDragGestures(
                                onDragCancel = ruler.viewModel::changeFlightModeOnEndTouch,
                                onDragEnd = ruler.viewModel::changeFlightModeOnEndTouch,
                            ) { change, dragAmount ->
                                with(ruler) {
                                    // Marks the change consumed, so other handlers that check
                                    // consumption, such as the loop above, stop treating it as
                                    // theirs.
                                    change.consume()
                                    changeHeight(dragAmount)
                                }
                            }
                        },
                    factory = {
                        ruler
                            .apply {
                                // The factory returns the existing ruler instance after setting
                                // its minimum height to 0, so the layout can give it any height
                                // down to zero.
                                minimumHeight = 0
                            }
                    },
                )
            }

        }

        // Closes the ruler group.
        recomposer.endReplaceGroup()

        // Closes the children group.
        recomposer.endReplaceGroup()

        // Closes the outer group. The three ends must match the three starts in reverse order on
        // every path, including when the ruler is skipped.
        recomposer.endReplaceGroup()
        // Ends the trace event opened at the top, under the same check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/**
 * Second form of the same panel, composed through a Measurer's design elements. It takes the same
 * inputs apart from the layout-tracking ones and tags each control with layoutId. Unlike the
 * MotionLayout content, it builds its click handlers itself and remembers them, so recomposition
 * reuses a handler until its keys change.
 */
class TimelineViewMeasurerContent(
    private val measurer: Measurer,
    private val state: TimelineState,
    private val compact: Boolean,
    private val hasArchive: Boolean,
    private val isExport: Boolean,
    private val interaction: TimelineInteraction,
    private val ruler: Ruler,
    private val onTimePickerClick: () -> Unit,
    private val canZoomIn: MutableState<Boolean>,
    private val canZoomOut: MutableState<Boolean>,
    private val time: MutableLongState,
) {
    @Composable
    operator fun invoke() {
        // Inside the measurer scope, createDesignElements is called and every child is composed
        // inside apply on its result.
        with(measurer) {
            // Local archive-control flag, set inside apply before any control reads it; it plays
            // the same role as is_play in the first form.
            var isArchive = false
            createDesignElements().apply {

                // archive controls are active only outside the compact layout
                isArchive = state.isArchive && !compact

                // Play slot: a box of Size.m filled by the button, enabled for a live stream, or
                // in archive mode only when an archive is present.
                Box(modifier = Modifier
                    .size(Size.m)
                    .layoutId("btn_play"),
                    content = {
                        RoundButton(
                            Modifier.fillMaxSize(),
                            enable = !state.isArchive || hasArchive,
                            onClick = remember(state, interaction) {
                                {
                                    // The click checks the state at tap time: while playing it
                                    // calls stop and then pause, while paused it continues, and in
                                    // any other case it starts. The lambda is remembered per state
                                    // and interaction and reads that state object's current flags
                                    // when tapped.
                                    if (state.isPlaying) {
                                        interaction.onStopPlaying()
                                        interaction.onPausePlaying()
                                    } else if (state.isPaused) {
                                        interaction.onContinuePlaying()
                                    } else {
                                        interaction.onStartPlaying()
                                    }
                                }
                            },
                            icon = if (state.isPlaying)
                                iconz.Pause
                            else
                                iconz.PlayArrow,
                            colorIcon = MaterialTheme.colorScheme.primary,
                            tint = MaterialTheme.colorScheme.onPrimary,
                            content = {
                                AnimatedContent(targetState = state.progress,
                                    transitionSpec = {
                                        if (targetState == 0f) {
                                            // A progress of exactly 0 fades in over 700 ms and any
                                            // other value over 500 ms; no exit transition is
                                            // applied to the old indicator.
                                            fadeIn(tween(700)) togetherWith ExitTransition.None
                                        } else {
                                            fadeIn(tween(500)) togetherWith
                                                    ExitTransition.None
                                        }
                                    }) @Composable { st ->
                                    if (st >= 0) {
                                        // A non-negative progress draws a determinate ring 42 dp
                                        // wide, its value remembered per progress. A negative
                                        // value, such as -1, instead shows an indeterminate
                                        // spinner filling 97.5% of the button with a transparent
                                        // track.
                                        CircularProgressIndicator(
                                            progress = remember(st) { { st } },
                                            Modifier.width(42.dp),
                                        )
                                    } else {
                                        CircularProgressIndicator(
                                            Modifier.fillMaxSize(0.975f),
                                            trackColor = Color.Transparent,
                                        )
                                    }
                                }
                            })
                    })

                // Shown only without an archive. The status image pulses: its alpha runs from 0.3
                // to 1 over 600 ms, linearly, and back again, so one full pulse takes 1200 ms and
                // starts with no offset.
                AnimatedVisibility(visible = !hasArchive, modifier = Modifier
                    .layoutId("archive_status"), content = {

                    val animation = rememberInfiniteTransition(label = "archive_status")
                    val alpha by animation.animateFloat(
                        0.3f,
                        1f,
                        infiniteRepeatable(tween(600, easing = LinearEasing),
                            RepeatMode.Reverse, initialStartOffset = StartOffset(0)
                        ),
                        label = "archive_status_alpha"
                    )

                    Image(painterResource(R.drawable.ic_archive_status),
                        modifier = Modifier
                            .alpha(alpha)
                            .noRippleClickable(
                                onClick = remember(state) {
                                    {
                                    }
                                }), contentDescription = "")

                })

                // The step buttons follow the first form's rule (archive controls active, not
                // exporting, archive present); a tap seeks forward or backward through the
                // interaction.
                RoundButton(
                    icon = iconz.Forward10,
                    onClick = remember(interaction) {
                        {
                            interaction.onSeekForward()
                        }
                    },
                    modifier = Modifier.layoutId("btn_step_f"),
                    enable = isArchive && !isExport && hasArchive,
                )
                RoundButton(
                    icon = iconz.Replay10,
                    onClick = remember(interaction) {
                        {
                            interaction.onSeekBackward()
                        }
                    },
                    modifier = Modifier.layoutId("btn_step_b"),
                    enable = isArchive && !isExport && hasArchive,
                )

                // The interval buttons each pass a fixed argument to onChooseInterval. Because
                // they have no export check, they stay usable in export mode.
                RoundButton(
                    icon = iconz.SkipPrevious,
                    onClick = remember(interaction) {
                        {
                            interaction.onChooseInterval(1)
                        }
                    },
                    modifier = Modifier.layoutId("btn_interval_p"),
                    enable = isArchive && hasArchive,
                )
                RoundButton(
                    icon = iconz.SkipNext,
                    onClick = remember(interaction) {
                        {
                            interaction.onChooseInterval(-1)
                        }
                    },
                    modifier = Modifier.layoutId("btn_interval_f"),
                    enable = isArchive && hasArchive,
                )

                // The export-range buttons need export mode, archive mode and an archive. They
                // read state.isArchive directly, so the compact layout does not disable them.
                RoundButton(
                    icon = iconz.LastPage,
                    onClick = remember(interaction) {
                        {
                            interaction.onExportTo()
                        }
                    },
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.layoutId("btn_export_to"),
                    enable = isExport && state.isArchive && hasArchive,
                )

                RoundButton(
                    icon = iconz.FirstPage,
                    onClick = remember(interaction) {
                        {
                            interaction.onExportFrom()
                        }
                    },
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.layoutId("btn_export_from"),
                    enable = isExport && state.isArchive && hasArchive,
                )

                // The speaker and subtitle buttons share one top-aligned row. Each is disabled in
                // export mode or when its feature is HIDDEN, and shows its enabled icon only for
                // ENABLED.
                Row(modifier = Modifier.layoutId("sound_buttons"),
                    horizontalArrangement = Arrangement.spacedBy(Margin.m),
                    verticalAlignment = Alignment.Top,
                    content = {
                        RoundButton(
                            modifier = Modifier.size(btn_size),
                            icon = if (state.speaker == CameraFeatureState.ENABLED)
                                iconz.VolumeUp
                            else
                                iconz.VolumeMute,
                            onClick = remember(interaction) {
                                {
                                    interaction.onSpeaker()
                                }
                            },
                            enable = !isExport && state.speaker != CameraFeatureState.HIDDEN
                        )
                        RoundButton(
                            modifier = Modifier.size(btn_size),
                            icon = if (state.subtitles == CameraFeatureState.ENABLED)
                                iconz.SubtitlesOff
                            else
                                iconz.Subtitles,
                            onClick = remember(interaction) {
                                {
                                    interaction.onSubtitle()
                                }
                            },
                            enable = !isExport && state.subtitles != CameraFeatureState.HIDDEN
                        )
                    })

                // The speed regulator is enabled only for archive playback outside export mode,
                // with fast or rewind support and an archive. Its content slot receives a text and
                // shows it on one line, ellipsized when too long.
                ButtonsRegulator(
                    icon1 = iconz.FastRewind,
                    icon2 = iconz.FastForward,
                    modifier = Modifier.layoutId("speed"),
                    enable = isArchive && !isExport && (state.canArchiveFast || state.canArchiveRewind) && hasArchive,
                    onClick = remember(interaction) {
                        {
                            interaction.onSpeed(it)
                        }
                    },
                ) {
                    Text(
                        modifier = Modifier.padding(4.dp),
                        text = it, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // The zoom regulator forwards each value to ruler.zoom through a callback
                // remembered per ruler. enable1 and enable2 read the shared zoom states during
                // composition, so a change to either recomposes the panel.
                ButtonsRegulator(
                    icon1 = iconz.Remove,
                    icon2 = iconz.Add,
                    modifier = Modifier.layoutId("zoom"),
                    enable = isArchive && hasArchive,
                    enable1 = canZoomIn.value,
                    enable2 = canZoomOut.value,
                    onClick = remember(ruler) {
                        {
                            ruler.zoom(it)
                        }
                    },
                    content = {})

                // The video and image export buttons also require the canExportVideo or
                // canExportImage capability, respectively.
                RoundButton(
                    icon = iconz.Download,
                    onClick = remember(interaction) {
                        {
                            interaction.onExportVideo()
                        }
                    },
                    modifier = Modifier.layoutId("btn_export_video"),
                    enable = isArchive && !isExport && state.canExportVideo && hasArchive,
                )
                RoundButton(
                    icon = iconz.PhotoCamera,
                    onClick = remember(interaction) {
                        {
                            interaction.onExportJpeg()
                        }
                    },
                    modifier = Modifier.layoutId("btn_export_image"),
                    enable = isArchive && !isExport && state.canExportImage && hasArchive,
                )

                // Time and date come from the same millisecond state value, formatted by tformat
                // and dformat. The picker callback is remembered per onTimePickerClick and is
                // enabled only in archive mode with an archive.
                Times(time = tformat.format(Date(time.longValue)),
                    modifier = Modifier.layoutId("times"),
                    date = dformat.format(Date(time.longValue)),
                    enable = state.isArchive && hasArchive,
                    onTimePickerClick = remember(onTimePickerClick) {
                        {
                            onTimePickerClick()
                        }
                    }
                )

                // Outside export mode, this slot shows an image icon that acts as a mode switch.
                AnimatedVisibility(visible = !isExport,
                    modifier = Modifier.layoutId("switcher"),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = {

                        Icon(
                            imageVector = Icons.Rounded.Image,
                            modifier = Modifier.clip(RoundedCornerShape(Margin.m))
                                .style(MaterialTheme.colorScheme.background, isSelected = false)
                                .padding(8.dp)
                                .size(16.dp)
                                .noRippleClickable(
                                    onClick = remember(state, interaction) {
                                        {
                                            // A tap requests MJPEG server mode only when that mode
                                            // is not already active, so tapping while in that mode
                                            // does nothing. The tint is primary while the mode is
                                            // on.
                                            if (state.streamMode != StreamMode.MJPEG_SERVER) {
                                                interaction.onJpegServerEnabled()
                                            }
                                        }
                                    }),
                            contentDescription = null,
                            tint = if (state.streamMode == StreamMode.MJPEG_SERVER)
                                MaterialTheme.colorScheme.primary
                            else
                                MaterialTheme.colorScheme.onBackground
                        )

                    })

                // In export mode, this slot shows a timer button that starts the video export
                // through the interaction, with both of its colors set to primary.
                AnimatedVisibility(visible = isExport,
                    modifier = Modifier.layoutId("export_start"),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = {
                        RoundButton(
                            modifier = Modifier.size(Size.m),
                            icon = Icons.Outlined.Timer,
                            onClick = remember(interaction) {
                                {
                                    interaction.onStartVideoExport()
                                }
                            },
                            colorIcon = MaterialTheme.colorScheme.primary,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    })

                // The ruler exists only when archive controls are active and an archive is
                // present. Its gesture handling is delegated to the ruler, which receives each
                // PointerInputScope under the constant keys 2 and 3, so recomposition does not
                // restart these detectors. The factory returns the ruler unchanged, without the
                // first form's minimum-height reset.
                if (isArchive && hasArchive) Box(modifier = Modifier.layoutId("ruler"),
                    content = {

                        AndroidView(modifier = Modifier
                            .fillMaxWidth()
                            .pointerInput(2) {
                                ruler.detectStart(this)
                            }
                            .pointerInput(3) {
                                ruler.detectDragging(this)
                            },
                            factory = {
                                ruler
                            }
                        )

                    })
            }
        }
    }
}
