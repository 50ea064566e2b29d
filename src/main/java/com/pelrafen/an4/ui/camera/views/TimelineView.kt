/*
 * Draws the archive timeline panel: a Ruler View wrapped in Compose, the time labels, round
 * playback buttons, the export pill and loading indicators, plus two ConstraintSets that place the
 * children by layoutId. TimelineView creates the Ruler once, forwards its callbacks to a
 * TimelineInteraction, and pushes each TimelineState field into it through its own LaunchedEffect.
 * It then hands everything to TimelineViewContent. The local time and zoom flags live in
 * remembered state that both the ruler callbacks and the state effects write, so whichever writes
 * last wins. The two constraint sets differ in where speed, zoom and the ruler sit, and both move
 * the play button's anchor on state.isArchive and the compact flag.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Dimension
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.camera.RulerInteraction
import com.pelrafen.an4.ui.camera.TimelineInteraction
import com.pelrafen.an4.ui.camera.TimelineState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.utils.ui.ButtonsRegulator
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.pelrafen.utils.ui.timelineButtonBackground
import java.text.DateFormat
import java.util.Locale
import timber.log.Timber

/**
 * Shared button size. The preview play button uses it, and Export uses it as the pill's fixed
 * height.
 */
val btn_size = Size.ms
/**
 * Zero keeps the button shadows flat. The shadow modifiers that use it act only as clips.
 */
private val btn_elevation = 0.dp
/**
 * Created once with the locale current at first use; a later locale change is not picked up.
 * DateFormat instances are not thread-safe, so formatting must stay on the composition thread.
 */
internal val dformat: DateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
internal val tformat: DateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault())

/**
 * Preview of the playback controls: a plain play IconButton at btn_size, then two ButtonsRegulator
 * rows, each given a pair of icons and a short text label in its content slot.
 */
@Composable
@Preview
private fun PreviewButtonsDelta() {
    Column(
        verticalArrangement = Arrangement.spacedBy(Margin.m),
        modifier = Modifier.padding(Margin.l),
    ) {
        IconButton(
            onClick = {},
            modifier = Modifier.size(btn_size),
        ) {
            Icon(imageVector = iconz.PlayArrow, contentDescription = null)
        }

        ButtonsRegulator(
            icon = iconz.FastRewind,
            iconPlus = iconz.FastForward,
        ) {
            Text(text = "1x")
        }
        ButtonsRegulator(
            icon = iconz.Remove,
            iconPlus = iconz.Add,
        ) {
            Text(text = "1h")
        }
    }
}

@Composable
private fun PreviewTimeline() {
    // The state is built once inside remember, so now is captured at first composition and does
    // not advance on recomposition.
    val previewState = remember {
        val now = System.currentTimeMillis()
        // Half of the visible window in milliseconds: 3 minutes on each side of now, 6 minutes in
        // all.
        val halfWindow = 180_000L
        // The archive reaches back 86_400_000 ms, which is 24 hours, while the visible window
        // covers only the 6 minutes around now. The ruler therefore starts zoomed far into the
        // last day.
        TimelineState(
            time = now,
            isArchive = true,
            archiveInterval = TimeInterval(now - 86_400_000L, now),
            visibleInterval = TimeInterval(now - halfWindow, now + halfWindow),
        )
    }

    // Every callback only writes its name to the verbose log. Nothing feeds back into
    // previewState, so in this preview only the ruler's local time and zoom flags change.
    val previewListener =
        remember {
            object : TimelineInteraction {
                override fun exportVideo(active: Boolean) {
                    Timber.v("exportVideo")
                }

                override fun intervalNext() {
                    Timber.v("intervalNext")
                }

                override fun intervalPrev() {
                    Timber.v("intervalPrev")
                }

                override fun onCanZoom(canZoomIn: Boolean, canZoomOut: Boolean) {
                    Timber.v("setCanZoom")
                }

                override fun onExportIntervalChanged(interval: TimeInterval) {
                    Timber.v("onExportIntervalChanged")
                }

                override fun onSetTime(rulerTime: Long, smoothScroll: Boolean) {
                    Timber.v("setTimeByRuler")
                }

                override fun onSpeedChange(delta: Int) {
                    Timber.v("onSpeedChange")
                }

                override fun onVisibleIntervalChanged(interval: TimeInterval) {
                    Timber.v("onVisibleIntervalChanged")
                }

                override fun onVisibleLevelChanged(level: ThresholdLevel) {
                    Timber.v("onVisibleLevelChanged")
                }

                override fun setExportIntervalEnd(t: Long) {
                    Timber.v("setExportIntervalEnd")
                }

                override fun setExportIntervalStart(t: Long) {
                    Timber.v("setExportIntervalStart")
                }

                override fun startExport() {
                    Timber.v("startExport")
                }

                override fun startPlayback() {
                    Timber.v("startPlayback")
                }

                override fun stepBackward() {
                    Timber.v("stepBackward")
                }

                override fun stepForward() {
                    Timber.v("stepForward")
                }

                override fun stopPlayback() {
                    Timber.v("stopPlayback")
                }

                override fun switchPlaybackModeTo(isArchive: Boolean) {
                    Timber.v("switchPlaybackModeTo")
                }

                override fun toggleSpeaker() {
                    Timber.v("toggleSpeaker")
                }

                override fun toggleSubtitles() {
                    Timber.v("toggleSubtitles")
                }
            }
        }

    // No isExtended or onClick is passed, so the defaults apply: false and a no-op.
    TimelineView(
        modifier = Modifier.fillMaxWidth(),
        state = previewState,
        interaction = previewListener,
    )
}

/**
 * Compact time and date pill: a half-transparent surface row with the time over the date and a
 * down arrow at the end, the whole row clickable.
 */
@Composable
internal fun Times(
    modifier: Modifier = Modifier,
    time: String = "12:34.56",
    date: String = "1 января 2000",
    isCompact: Boolean = true,
    onClick: () -> Unit = {},
) {
    // Only the compact form is drawn. With isCompact false this composable emits nothing.
    if (isCompact) {
        // The caller's modifier goes on the outer box, while the shape, fill and click live on the
        // inner row. Any padding the caller adds therefore stays outside the clickable area.
        Box(
            modifier = Modifier.then(modifier)
        ) {
            // With zero elevation, shadow only clips to the circle. It sits before background and
            // clickable so that the fill and the click ripple stay inside the shape.
            Row(
                modifier = Modifier
                    .shadow(btn_elevation, CircleShape, clip = true)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = .5f))
                    .clickable(onClick = onClick),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = Margin.m, top = Margin.s, end = Margin.s, bottom = Margin.s),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // align on each Text overrides the column's Start alignment, so the shorter
                    // label is centered under the longer one.
                    Text(
                        text = time,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = Font.mx,
                    )
                    Text(
                        text = date,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        fontWeight = FontWeight.Normal,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = Font.s,
                    )
                }

                // The arrow is centered vertically against the two-line column and padded in from
                // the pill's end edge.
                Icon(
                    imageVector = iconz.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = Margin.m)
                        .size(Size.t)
                        .align(Alignment.CenterVertically),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Hosts the Ruler View and keeps it in sync with TimelineState. Ruler edits go to the interaction,
 * while the zoom flags stay local. The time and zoom State objects are passed down whole, so
 * TimelineViewContent recomposes when the ruler changes them.
 */
@Composable
fun TimelineView(
    modifier: Modifier = Modifier,
    state: TimelineState,
    isExtended: Boolean = false,
    interaction: TimelineInteraction,
    onClick: () -> Unit = {},
) {
    // Starts at 0 until the effect keyed on state.time runs after the first composition. Until
    // then the labels format time 0.
    val timeState = remember { mutableLongStateOf(0L) }
    var time by timeState
    // Only the Ruler constructor uses the context. It is read on every composition but consumed
    // once, inside remember.
    val context = LocalContext.current
    // Both zoom flags start true, so the zoom controls act as available until the ruler first
    // calls onCanZoom.
    val canZoomInState = remember { mutableStateOf(true) }
    val canZoomOutState = remember { mutableStateOf(true) }
    var canZoomIn by canZoomInState
    var canZoomOut by canZoomOutState

    // The ruler View and its callback object are created once and kept across recompositions. The
    // callbacks keep calling the interaction passed on first composition, and they write into the
    // time and zoom state remembered here.
    val ruler = remember {
        Ruler(
            context,
            object : RulerInteraction {
                // Export interval edits from the ruler go straight to the interaction. The ruler
                // gets an interval back only through the length-keyed effect below.
                override fun onExportIntervalChanged(interval: TimeInterval) {
                    interaction.onExportIntervalChanged(interval)
                }

                override fun onSetTime(rulerTime: Long, smoothScroll: Boolean) {
                    // Set the local time before forwarding it, so the date and time labels follow
                    // a ruler drag at once. They do not wait for the new value to come back
                    // through state.time.
                    time = rulerTime
                    interaction.onSetTime(rulerTime, smoothScroll)
                }

                // Zoom availability is not passed to the interaction. It only updates the two
                // remembered flags that TimelineViewContent reads.
                override fun onCanZoom(zoomIn: Boolean, zoomOut: Boolean) {
                    canZoomIn = zoomIn
                    canZoomOut = zoomOut
                }

                override fun onVisibleIntervalChanged(interval: TimeInterval) {
                    interaction.onVisibleIntervalChanged(interval)
                }

                override fun onVisibleLevelChanged(level: ThresholdLevel) {
                    interaction.onVisibleLevelChanged(level)
                }
            }
        )
    }

    val colorScheme = MaterialTheme.colorScheme

    // Runs on every recomposition rather than once, so a theme change reaches the ruler View,
    // which cannot read Compose colors itself.
    ruler.setColors(
        colorScheme.surface.toArgb(),
        colorScheme.primary.toArgb(),
        colorScheme.onSurface.toArgb(),
        colorScheme.primary.toArgb(),
        colorScheme.surface.toArgb(),
        colorScheme.tertiary.toArgb(),
        colorScheme.background.toArgb(),
    )

    // Each effect re-runs only when its key changes by equality and pushes that single field into
    // the ruler.
    LaunchedEffect(key1 = state.archiveInterval) {
        // Effects run after composition. On first display, setColors above has already reached the
        // ruler before any of these values do.
        ruler.setArchiveInterval(state.archiveInterval)
    }

    // An external time change overwrites the local time and moves the ruler. Local time therefore
    // follows whichever source changed last.
    LaunchedEffect(key1 = state.time) {
        time = state.time
        ruler.setTime(state.time)
    }

    LaunchedEffect(key1 = state.intervals) {
        ruler.setIntervals(state.intervals)
    }

    LaunchedEffect(key1 = state.visibleInterval) {
        ruler.setVisibleInterval(state.visibleInterval)
    }

    LaunchedEffect(key1 = state.loadingInterval) {
        ruler.setLoadingInterval(state.loadingInterval)
    }

    LaunchedEffect(key1 = state.imagedInterval) {
        ruler.setImagedInterval(state.imagedInterval)
    }

    LaunchedEffect(key1 = state.eventInterval) {
        ruler.setEventInterval(state.eventInterval)
    }

    LaunchedEffect(key1 = state.snapshotMarks) {
        ruler.setTimestampMarks(state.snapshotMarks)
    }

    // Keyed on the interval's length, not the interval itself, so the ruler only gets a new export
    // interval when the length changes. Moving an interval to new times while keeping its length
    // does not re-run this effect.
    LaunchedEffect(key1 = state.exportInterval.length) {
        ruler.setExportInterval(state.exportInterval)
    }

    // The export button is offered only when the export interval is not empty.
    val canExport: Boolean = !state.exportInterval.isEmpty()

    // fillMaxWidth comes before the caller's modifier, so the full available width is taken first
    // and the caller's modifier then works within it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier),
    ) {
        // hasArchive is passed apart from state. timeState and the two zoom states go down as
        // State objects, so reads inside TimelineViewContent follow the ruler's updates.
        TimelineViewContent(
            state, isExtended, state.hasArchive, canExport, interaction, ruler, onClick, canZoomInState, canZoomOutState, timeState,
        )
    }
}

/**
 * Pill-shaped export button: the text, then a download icon, both in onPrimary on a primary fill,
 * with the whole pill clickable.
 */
@Composable
internal fun Export(modifier: Modifier = Modifier, text: String = "00:20", onClick: () -> Unit = {}) {
    // As in Times, the caller's modifier wraps the outer box, which keeps its padding outside the
    // clickable pill.
    Box(
        modifier = Modifier.then(modifier)
    ) {
        // shadow clips when its elevation is above zero, so the background and ripple are cut to
        // CircleShape. With a fixed height of btn_size and a wider content width, that gives
        // rounded pill ends.
        Box(
            modifier = Modifier
                .shadow(1.dp, CircleShape)
                .background(MaterialTheme.colorScheme.primary)
                .height(btn_size)
                .clickable(onClick = onClick)
        ) {
            // Margin.m padding on both sides gives the rounded ends room around the text and icon,
            // which sit Margin.s apart.
            Row(
                modifier = Modifier
                    .padding(horizontal = Margin.m)
                    .align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(Margin.s)
            ) {
                Text(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.CenterVertically),
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontSize = Font.mx,
                )

                Icon(
                    imageVector = iconz.Download,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterVertically)
                        .size(Size.t),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

/**
 * Circular icon button used for the timeline controls. backgroundColor and iconColor take their
 * defaults from the theme at the call site, and content is a slot drawn over the icon.
 */
@Composable
internal fun RoundButton(
    modifier: Modifier = Modifier,
    icon: ImageVector = iconz.PlayArrow,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    iconColor: Color = MaterialTheme.colorScheme.onBackground,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    // A disabled button is not shown at all
    if (enabled) IconButton(onClick = onClick, modifier = Modifier.then(modifier)) {
        // The Surface fills the IconButton's box, so the button's size comes from the caller's
        // modifier. Its shadowElevation is btn_elevation, which adds no shadow.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .timelineButtonBackground(),
            shape = CircleShape,
            color = backgroundColor,
            shadowElevation = btn_elevation,
        ) {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                // fillMaxSize with Margin.s padding makes the icon scale with the button and
                // leaves a Margin.s ring of background around it.
                Icon(
                    imageVector = icon,
                    tint = iconColor,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxSize()
                        .padding(Margin.s),
                )
            }
            // Drawn inside the circular surface after the icon, so it is stacked on top of it.
            content()
        }
    }
}

@Composable
internal fun archiveLoadingView(loading: Loading) {
    // Progress shows a spinner with a text label. Empty and Error show a label in the error color.
    // Any other state draws nothing.
    if (loading is Loading.Progress) {
        // The spinner and its label sit Margin.m apart, vertically centered, on a translucent
        // rounded background.
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background.copy(alpha = .3f), RoundedCornerShape(Margin.m))
                .padding(horizontal = Margin.mx, vertical = Margin.ms),
            horizontalArrangement = Arrangement.spacedBy(Margin.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(Size.s),
                color = MaterialTheme.colorScheme.secondary,
            )
            Text(
                text = stringResource(R.string.loading),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    } else if (loading is Loading.Empty) {
        archiveLoadingViewErrorLabel(stringResource(R.string.archive_empty))
    } else if (loading is Loading.Error) {
        archiveLoadingViewErrorLabel(stringResource(R.string.archive_load_error))
    }
}

/**
 * Uses the same translucent background and padding as the progress row, so every visible state
 * draws the same style of pill.
 */
@Composable
private fun archiveLoadingViewErrorLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background.copy(alpha = .3f), RoundedCornerShape(Margin.m))
            .padding(horizontal = Margin.mx, vertical = Margin.ms),
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Progress ring sized to fill its parent, so it can be layered inside a button. Every non-Progress
 * state draws nothing. The determinate ring has a transparent track, so only the filled arc shows.
 */
@Composable
internal fun ProgressView(loading: Loading) {
    if (loading is Loading.Progress) {
        // Progress at or below 0 shows an indeterminate spinner. Above 0 the value is taken as a
        // percentage, for example 45 becomes 0.45 of the circle. Values above 99 draw nothing.
        if (loading.progress <= 0f) {
            CircularProgressIndicator(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
        } else {
            // The fraction passed on is progress divided by 100, so 99 draws as 0.99 of a circle.
            if (0f <= loading.progress && loading.progress <= 99f) CircularProgressIndicator(
                progress = { loading.progress / 100 },
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                trackColor = Color.Transparent,
            )
        }
    }
}

/**
 * Each id must match a layoutId string used by a child. A child whose id is not matched here gets
 * no constraints from this set. compact is the caller's extended flag.
 */
internal fun constraintSetNarrow(state: TimelineState, compact: Boolean = false): ConstraintSet = ConstraintSet {
    // These strings are the contract with the children's layoutId values. A ref is also the anchor
    // other constraints link to, so one ref can place several children.
    val btnPlay = createRefFor("btn_play")
    val archiveStatus = createRefFor("archive_status")
    val ruler = createRefFor("ruler")
    val speed = createRefFor("speed")
    val zoom = createRefFor("zoom")
    val switcher = createRefFor("switcher")
    val exportStart = createRefFor("export_start")
    val times = createRefFor("times")
    val btnStepF = createRefFor("btn_step_f")
    val btnStepB = createRefFor("btn_step_b")
    val btnIntervalF = createRefFor("btn_interval_f")
    val btnIntervalP = createRefFor("btn_interval_p")
    val btnExportFrom = createRefFor("btn_export_from")
    val btnExportTo = createRefFor("btn_export_to")
    val soundButtons = createRefFor("sound_buttons")
    val btnExportVideo = createRefFor("btn_export_video")
    val btnExportImage = createRefFor("btn_export_image")

    // Bottom-up stack: zoom at the bottom edge, the ruler above it, the play button above the
    // ruler, and the time labels above that.
    constrain(zoom) {
        centerHorizontallyTo(parent)
        bottom.linkTo(parent.bottom, Margin.spacing)
    }
    // Only start and end are linked and no width is set, so the ruler keeps its own measured width
    // and is centered between the edges.
    constrain(ruler) {
        start.linkTo(parent.start)
        end.linkTo(parent.end)
        bottom.linkTo(zoom.top, Margin.m)
    }
    // Without the ruler the play button is aligned with the switcher.
    constrain(btnPlay) {
        centerHorizontallyTo(parent)
        // Without the ruler the play button is aligned with the switcher
        if (state.isArchive && !compact) {
            bottom.linkTo(ruler.top, Margin.s)
        } else {
            centerVerticallyTo(switcher)
        }
    }
    // The control row grows outward from the play button with Margin.m gaps: the step buttons next
    // to it, then the interval buttons, then export from and to. Each is centered on the play
    // button's vertical middle, so moving btnPlay moves the whole row.
    constrain(btnStepF) {
        start.linkTo(btnPlay.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnStepB) {
        end.linkTo(btnPlay.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnIntervalP) {
        end.linkTo(btnStepB.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnIntervalF) {
        start.linkTo(btnStepF.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnExportTo) {
        start.linkTo(btnIntervalF.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnExportFrom) {
        end.linkTo(btnIntervalP.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    // The sound buttons share the play row's height, but they are pinned to the start edge rather
    // than chained to the row.
    constrain(soundButtons) {
        start.linkTo(parent.start, Margin.spacing)
        centerVerticallyTo(btnPlay)
    }
    // Speed sits in the bottom-start corner, at the same bottom inset as the centered zoom.
    constrain(speed) {
        start.linkTo(parent.start, Margin.spacing)
        bottom.linkTo(parent.bottom, Margin.spacing)
    }
    // In compact mode the labels move beside the play row at the start edge instead of above the
    // button.
    constrain(times) {
        if (!compact) {
            centerHorizontallyTo(parent)
            bottom.linkTo(btnPlay.top, Margin.m)
        } else {
            centerVerticallyTo(btnPlay)
            start.linkTo(parent.start, Margin.spacing)
        }
    }
    // Bottom-aligned with the time labels, so the status label overlaps their lower part.
    constrain(archiveStatus) {
        centerHorizontallyTo(parent)
        bottom.linkTo(times.bottom)
    }
    // The export buttons extend back from the time labels: image export just before them, video
    // export before that, both level with the labels.
    constrain(btnExportImage) {
        centerVerticallyTo(times)
        end.linkTo(times.start, Margin.m)
    }
    constrain(btnExportVideo) {
        centerVerticallyTo(times)
        end.linkTo(btnExportImage.start, Margin.m)
    }
    // The switcher takes the bottom-end corner. In compact or live mode, the play button follows
    // its vertical center.
    constrain(switcher) {
        end.linkTo(parent.end, Margin.spacing)
        bottom.linkTo(parent.bottom, Margin.spacing)
    }
    // Shares the bottom-end corner with the switcher, so the two overlap if both are present.
    constrain(exportStart) {
        end.linkTo(parent.end, Margin.spacing)
        bottom.linkTo(parent.bottom, Margin.spacing)
    }
}

/**
 * Same ids as the narrow set. Here speed and zoom flank the ruler on one row, and the control row
 * sits above it.
 */
internal fun constraintSetWide(state: TimelineState, compact: Boolean = false): ConstraintSet = ConstraintSet {
    // Same refs as the narrow set plus btn_test, which only this set places.
    val btnPlay = createRefFor("btn_play")
    val archiveStatus = createRefFor("archive_status")
    val ruler = createRefFor("ruler")
    val speed = createRefFor("speed")
    val zoom = createRefFor("zoom")
    val switcher = createRefFor("switcher")
    val exportStart = createRefFor("export_start")
    val times = createRefFor("times")
    val btnStepF = createRefFor("btn_step_f")
    val btnStepB = createRefFor("btn_step_b")
    val btnIntervalF = createRefFor("btn_interval_f")
    val btnIntervalP = createRefFor("btn_interval_p")
    val btnExportFrom = createRefFor("btn_export_from")
    val btnExportTo = createRefFor("btn_export_to")
    val soundButtons = createRefFor("sound_buttons")
    val btnExportVideo = createRefFor("btn_export_video")
    val btnExportImage = createRefFor("btn_export_image")
    val btnTest = createRefFor("btn_test")

    constrain(btnPlay) {
        centerHorizontallyTo(parent)
        // Without the ruler the play button sits at the bottom of the parent
        if (state.isArchive && !compact) {
            bottom.linkTo(ruler.top, Margin.s)
        } else {
            bottom.linkTo(parent.bottom, Margin.s)
        }
    }
    constrain(archiveStatus) {
        centerHorizontallyTo(parent)
        // The switcher is centered on the play button, so the status ends up level with the play
        // row.
        centerVerticallyTo(switcher)
    }
    // The control row is built exactly as in the narrow set: buttons chained outward from play
    // with Margin.m gaps, each centered on play's vertical middle.
    constrain(btnStepF) {
        start.linkTo(btnPlay.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnStepB) {
        end.linkTo(btnPlay.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnIntervalP) {
        end.linkTo(btnStepB.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnIntervalF) {
        start.linkTo(btnStepF.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnExportTo) {
        start.linkTo(btnIntervalF.end, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(btnExportFrom) {
        end.linkTo(btnIntervalP.start, Margin.m)
        centerVerticallyTo(btnPlay)
    }
    constrain(soundButtons) {
        start.linkTo(parent.start, Margin.spacing)
        centerVerticallyTo(btnPlay)
    }
    // Speed and zoom are both centered on the ruler's vertical middle, speed at the start edge and
    // zoom at the end edge.
    constrain(speed) {
        start.linkTo(parent.start, Margin.spacing)
        centerVerticallyTo(ruler)
    }
    // The ruler's end is linked here, so moving zoom changes the ruler's width.
    constrain(zoom) {
        end.linkTo(parent.end, Margin.spacing)
        centerVerticallyTo(ruler)
    }
    constrain(times) {
        centerHorizontallyTo(parent)
        bottom.linkTo(btnPlay.top, Margin.m)
    }
    // Video export follows the sound buttons at the start side. Because the switcher is centered
    // on play, centering on the switcher puts it on the play row.
    constrain(btnExportVideo) {
        centerVerticallyTo(switcher)
        start.linkTo(soundButtons.end, Margin.m)
    }
    // Image export comes after video export on the same row, so the start side reads sound
    // buttons, then video export, then image export.
    constrain(btnExportImage) {
        centerVerticallyTo(btnPlay)
        start.linkTo(btnExportVideo.end, Margin.m)
    }
    // Part of a chain leading back from the image export button, level with the time labels.
    constrain(btnTest) {
        centerVerticallyTo(times)
        end.linkTo(btnExportImage.start, Margin.m)
    }
    // The switcher and export start take the same end position on the play row.
    constrain(switcher) {
        end.linkTo(parent.end, Margin.spacing)
        centerVerticallyTo(btnPlay)
    }
    constrain(exportStart) {
        end.linkTo(parent.end, Margin.spacing)
        centerVerticallyTo(btnPlay)
    }
    // The ruler spans between speed and zoom. fillToConstraints lets it stretch to that gap
    // instead of wrapping its own width.
    constrain(ruler) {
        // Margin.spacing separates the ruler from both neighbours. With only a bottom link, it
        // keeps its own height and rests on the parent's bottom edge.
        linkTo(speed.end, zoom.start, startMargin = Margin.spacing, endMargin = Margin.spacing)
        bottom.linkTo(parent.bottom)
        width = Dimension.fillToConstraints
    }
}
