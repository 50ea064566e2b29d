/*
 * Renders the detail screen for an alarm event: a source title, a 16:9 media area, event metadata,
 * alert-handling controls and action buttons. EventDetailView gets a model from the app component,
 * initialises it and subscribes for the current event, reads its state from LiveData, and uninits
 * it when the view leaves composition. Every user action goes first to the caller's function. Only
 * actions the caller leaves unhandled reach the model, except Share, which is handled locally. The
 * alert controls shown depend on the alert state: reaction offers to begin, processing offers
 * severity choices to the one processing it, and closed shows the outcome. EventDetailDialog wraps
 * a list of events in a dialog and picks the starting page.
 */
package com.pelrafen.an4.ui.event

import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.Android
import androidx.compose.material.icons.rounded.Cancel
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.alerts.Severity
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.TextMarquee
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.pelrafen.utils.ui.verticalScrollbar
import kotlinx.coroutines.launch

/**
 * Draws nothing when event is null or the list is empty; otherwise the content receives the
 * starting index as a State, the full list and a coroutine scope tied to this composition.
 */
@Composable
fun EventDetailDialog(
    event: AlarmEvent? = null,
    list: List<AlarmEvent> = mutableStateListOf(),
    underCamera: Boolean = false,
    function: (Action) -> Boolean = { false },
    onDismiss: () -> Unit,
) {
    if (event != null && list.isNotEmpty()) {
        // Events are matched by dateUtc alone, so when two events share a timestamp the first one
        // wins; no match gives -1.
        val numberPager = list.indexOfFirst { it.dateUtc == event.dateUtc }
        // coerceIn turns -1 into 0, e.g. a 5-item list with no match opens on page 0;
        // rememberUpdatedState keeps one State object whose value follows the latest index across
        // recompositions.
        val currentIndex = rememberUpdatedState(numberPager.coerceIn(0, list.lastIndex))
        val coroutineScope = rememberCoroutineScope()
        Dialog1(onDismiss) {
            EventDetailDialogContent(currentIndex, list, underCamera, function, coroutineScope)(this)
        }
    }
}

/**
 * Nothing is shown and no model is created while event is null; scroll state is remembered before
 * that check.
 */
@Composable
fun EventDetailView(
    modifier: Modifier = Modifier,
    event: AlarmEvent? = null,
    underCamera: Boolean = false,
    function: (Action) -> Boolean = { false },
    onReviewStart: () -> Unit,
) {
    val scroll = rememberScrollState()
    if (event == null) return
    // remember has no keys, so one model instance serves this view for its whole lifetime and a
    // new event reuses it through the re-init below.
    val eventItemModel = remember { App.component.eventItemModel()  }
    // Until the LiveData emits, the view renders a default EventItemState.
    val state = eventItemModel.state.observeAsState(initial = EventItemState()).value
    val context = LocalContext.current
    // Keyed on entityId and dateUtc, so switching to another event re-runs init and
    // subscribeEvents in that order, while recompositions for the same event do not.
    LaunchedEffect(event.entityId, event.dateUtc, ) {
        eventItemModel.init(event, Appearance.FEED, underCamera)
        eventItemModel.subscribeEvents()
    }
    // The key is the remembered model, which never changes, so uninit runs only when the view
    // leaves composition.
    DisposableEffect(eventItemModel) { onDispose { eventItemModel.uninit() } }
    // Read through rememberUpdatedState so the onAction lambda checks the current owner's
    // lifecycle, not the one from the first composition.
    val lifecycleOwner by rememberUpdatedState(newValue = LocalLifecycleOwner.current)

    // Returns false only when the action was passed on to the model
    val onAction = { action: Action ->
        val handledByCaller = function.invoke(action)
        var handled = true
        if (!handledByCaller) {
            // Share never reaches the model and keeps the result true, even when it is skipped.
            if (action is Action.Share) {
                // Sharing is started only while the lifecycle is RESUMED, so no share sheet is
                // launched from a paused or stopped screen.
                if (Lifecycle.State.RESUMED == lifecycleOwner.lifecycle.currentState) {
                    shareContent(context, state)
                }
            } else {
                // Example: the caller returns false for BeginAlert, so the model receives it and
                // the lambda yields false; had the caller returned true, nothing else would run
                // and the result would be true.
                eventItemModel.onAction(action)
                handled = false
            }
        }
        handled
    }

    // Controls the comment dialog for a warning; the typed text is kept across openings because
    // nothing here resets it.
    var showAlertMessageInput by remember { mutableStateOf(false) }
    var alertMessageText by remember { mutableStateOf("") }

    // The caller's modifier is appended last, after the scrollbar and scroll, so it wraps the
    // scrolling column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .verticalScrollbar(scroll)
            .verticalScroll(scroll)
            .then(modifier),
        verticalArrangement = Arrangement.spacedBy(Margin.S),
        horizontalAlignment = Alignment.Start
    ) {
        TextMarquee(
            modifier = Modifier.align(Alignment.CenterHorizontally),
            text = state.source
        )
        Spacer(modifier = Modifier.size(Margin.S))
        // The media area keeps a fixed 16:9 ratio, and the progress badge drawn after the media is
        // stacked on top at the top-left.
        Box(
            Modifier
                .aspectRatio(16f / 9f)
                .clip(MaterialTheme.shapes.small),
            contentAlignment = Alignment.TopStart
        ) {
            // The player replaces the snapshot only once the download has succeeded; the Success
            // message is parsed as the video URI.
            if (state.videoDownloading is Loading.Success) {
                VideoViewExo(
                    videoUri = Uri.parse((state.videoDownloading as Loading.Success).message),
                    watermark = state.watermarkText,
                )
            } else {
                ImageViewWithLoading(
                    Modifier.fillMaxSize(),
                    image = state.image,
                    loadingSnapshot = state.loadingSnapshot,
                    watermarkText = state.watermarkText
                )
            }
            // Tapping the badge asks the model to download the video.
            VideoDownloadingProgressView(state = state) {
                eventItemModel.downloadVideoshot()
            }
        }
        Spacer(modifier = Modifier.size(Margin.S))
        EventTime(state.dateNtime)
        EventDetectorName(state.detector)
        EventEventType(state.type)
        EventDescription(state.description)
        // With State.none no alert controls appear, and states without a branch below also show
        // nothing.
        if (state.alertState.state != State.none) {
            when (state.alertState.state) {
                State.reaction -> {
                    // While a request is in progress a spinner replaces the controls, so they
                    // cannot be pressed again.
                    if (state.isAlertInProgress) {
                        CircularProgressIndicator()
                    } else {
                        AlertSeverityView(alertData = state.alertState) {
                            // The review time is stamped, then the caller is notified, and only
                            // then is BeginAlert dispatched.
                            event.timeOfReview = System.currentTimeMillis()
                            onReviewStart.invoke()
                            onAction.invoke(Action.BeginAlert)
                        }
                    }
                }

                State.processing -> {
                    if (state.isAlertInProgress) {
                        CircularProgressIndicator()
                    } else if (state.isAlertProcessingByMe) {
                        // Alarm and false complete right away with an empty comment; cancelling
                        // sends CancelAlert and then resets timeOfReview to 0.
                        AlertReactionButtonsColumn(
                            onSeveritySelected = { severity ->
                                // a warning asks for a comment first
                                if (severity == Severity.warning) showAlertMessageInput = true
                                else onAction.invoke(Action.CompleteAlert(severity, ""))
                            },
                            onCancel = {
                                onAction.invoke(Action.CancelAlert)
                                event.timeOfReview = 0
                            },
                        )
                    } else {
                        AlertSeverityView(alertData = state.alertState)
                    }
                }

                // A closed alert shows its severity, plus its message only when the message is not
                // empty.
                State.closed -> {
                    AlertSeverityView(alertData = state.alertState)
                    if (state.alertState.message.isNotEmpty()) {
                        Text(
                            text = state.alertState.message,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                else -> {}
            }
        }
        Spacer(modifier = Modifier.size(Margin.S))
        // The action buttons use the same caller-first routing as the alert controls.
        EventActionButtons(state, onAction)
    }

    // Drawn outside the scrolling column; sending completes the alert as a warning with the typed
    // text.
    if (showAlertMessageInput) {
        DialogAlertMessageInput(
            value = alertMessageText,
            onTextChange = { newText -> alertMessageText = newText },
            onSendMessage = {
                onAction.invoke(Action.CompleteAlert(Severity.warning, alertMessageText))
            },
            onDismiss = { showAlertMessageInput = false }
        )
    }
}

/**
 * Labels of different lengths show that buttons in an IntrinsicSize.Max column all take the widest
 * button's width.
 */
@Preview
@Composable
private fun PreviewAlertReactionButton() {
    Box(
        modifier = Modifier.width(Size.H5),
    ) {
        Column(
            Modifier.width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.spacedBy(Margin.S),
            horizontalAlignment = Alignment.Start,
        ) {
            AlertReactionButton(
                Modifier.fillMaxWidth(),
                label = "PreviewAlertReactionButton test",
                icon = iconz.Android,
                color = MaterialTheme.colorScheme.primary,
                onClick = { }
            )
            AlertReactionButton(
                Modifier.fillMaxWidth(),
                label = "PreviewAlertReactionButton ",
                icon = iconz.Android,
                color = MaterialTheme.colorScheme.primary,
                onClick = { }
            )
            AlertReactionButton(
                Modifier.fillMaxWidth(),
                label = "test",
                icon = iconz.Android,
                color = MaterialTheme.colorScheme.primary,
                onClick = { }
            )
        }
    }
}

/**
 * The column measures to the widest button's intrinsic width and each button fills that width, so
 * all buttons line up at one width and the group is centred in the parent column.
 */
@Composable
private fun ColumnScope.AlertReactionButtonsColumn(
    onSeveritySelected: (Severity) -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        Modifier
            .width(IntrinsicSize.Max)
            .align(Alignment.CenterHorizontally)
            .wrapContentWidth(),
        verticalArrangement = Arrangement.spacedBy(Margin.S),
        horizontalAlignment = Alignment.Start,
    ) {
        // Buttons appear in this order: alarm, warning, false, then cancel.
        val buttonSeverities: List<Severity> =
            listOf<Severity>(Severity.alarm, Severity.warning, Severity.false_)

        // Each presentation is looked up with State.none and supplies the label, icon and colour
        // resources for its severity.
        buttonSeverities.forEach { item ->
            val alertSeverityPresentation =
                AlertSeverityPresentation.of(
                    State.none,
                    item
                )

            AlertReactionButton(
                Modifier.fillMaxWidth(),
                label = stringResource(alertSeverityPresentation.nameResId),
                icon = alertSeverityPresentation.image,
                color = colorResource(alertSeverityPresentation.colorResId),
                onClick = { onSeveritySelected(item) }
            )
        }
        AlertReactionButton(
            Modifier.fillMaxWidth(),
            label = stringResource(R.string.cancel),
            icon = iconz.Cancel,
            color = MaterialTheme.colorScheme.primary,
            onClick = onCancel
        )
    }
}

/**
 * The caller's modifier goes to the Surface, while the click sits on the Row before its padding,
 * so the whole padded area responds to taps.
 */
@Composable
private fun AlertReactionButton(
    modifier: Modifier = Modifier,
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.then(modifier),
        shape = MaterialTheme.shapes.medium,
        color = color,
    ) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(Margin.S),
            horizontalArrangement = Arrangement.spacedBy(Margin.S),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the label beside it carries the meaning;
            // icon and text use contentColorFor, which falls back to the current content colour
            // for colours outside the theme scheme.
            Icon(imageVector = icon, contentDescription = null, tint = contentColorFor(color))
            Text(text = label, color = contentColorFor(color))
        }
    }
}

/**
 * Alpha targets 0 after a successful download and 1 otherwise; with a 1000 ms delay and a 2000 ms
 * tween, the badge finishes fading about 3 seconds after success.
 */
@Composable
private fun VideoDownloadingProgressView(
    state: EventItemState,
    onClick: () -> Unit,
) {
    val alpha = animateFloatAsState(
        targetValue = if (state.videoDownloading is Loading.Success) 0f else 1f,
        animationSpec = tween(
            durationMillis = 2000,
            delayMillis = 1000
        ),
        label = ""
    )
    // Once faded out, the card is gone, so it takes no tap from the player beneath.
    if (alpha.value == 0f) return
    // A circular card of size Ms, inset by Margin.M, that forwards taps to onClick.
    Card(
        onClick = onClick,
        modifier = Modifier
            .padding(Margin.M)
            .size(Size.Ms)
            .alpha(alpha.value),
        shape = CircleShape,
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The spinner shows for every value except Success, including before any download is
            // requested, so the card is blank during the fade-out.
            if (state.videoDownloading !is Loading.Success) {
                CircularProgressIndicator()
            }
        }
    }
}
