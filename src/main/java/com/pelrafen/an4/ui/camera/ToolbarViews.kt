/*
 * Builds the top toolbars for the camera screen in Compose. TopBars observes the model's four
 * LiveData states and cross-fades on stateEdit.isEvents between two bars. One is an events bar
 * with search-type choices and filter and close actions. The other is a camera/archive bar whose
 * title opens a stream picker and whose right side holds ToolbarActions. ToolbarActions owns the
 * open flags for the settings dialog and the play-method chooser, and passes the MutableState
 * holders into the overflow menu so that menu can open them. User choices go back through
 * callbacks and CameraModel methods, except rotation, which the settings dialog also writes
 * straight into prefs.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ControlCamera
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.MaterialDateTimePicker
import com.pelrafen.an4.ui.utils.PlayMethodChooser
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.model.SearchType
import com.pelrafen.api.util.StringUtils
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.OverflowMenuIcon
import com.pelrafen.utils.ui.PulseOnGrow
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import org.apache.commons.lang3.time.FastDateFormat
import timber.log.Timber

/**
 * Edits rotation and the preview-download flag as local drafts, starting from the values in state.
 * The drafts are remembered without a key, so later changes to state while the dialog stays in
 * composition do not reset them.
 */
@Composable
private fun CameraSettingsDialog(
    state: CameraViewState,
    onSubmit: (angle: RotationAngle, downloadPreviews: Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // Looked up once and kept across recompositions, so the click handler below writes to the same
    // prefs object every time.
    val prefs = remember { App.component.prefs() }
    // The initial value is read only on first composition. After that only the row click below
    // changes it.
    var rotationAngle by remember { mutableStateOf(state.rotationAngle) }
    var downloadPreviews by remember { mutableStateOf(state.downloadPreviews) }
    Dialog1(
        onDismiss = onDismiss,
        title = stringResource(R.string.video_parameters)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Margin.M)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Steps to the next entry of ALL_DEGREES and wraps at the end. For
                        // example, with four entries and the current value at index 3, (3 + 1) % 4
                        // gives index 0. If the current degrees are not in the list, indexOf gives
                        // -1 and the step lands on index 0.
                        val values = RotationAngle.ALL_DEGREES
                        val curIndex = values.indexOf(rotationAngle.degrees)
                        rotationAngle =
                            RotationAngle.ofDegrees(values[(curIndex + 1) % values.size])
                        // Persisted on every tap, before and regardless of submit. Closing the
                        // dialog therefore does not undo a rotation already written to prefs.
                        prefs.rotate = rotationAngle
                    }
                    .padding(all = Margin.L),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Margin.L)
            ) {
                // For swapped angles, a separate drawable is shown unrotated. Otherwise the
                // 0-degree drawable is turned by the negative angle, so 180 rotates it by -180f.
                // The rotate modifier comes before the background, so the grey rounded box turns
                // with the icon.
                Icon(
                    painterResource(if (rotationAngle.swap) R.drawable.ic_rotate_90 else R.drawable.ic_rotate_0),
                    contentDescription = null,
                    modifier = Modifier
                        .rotate(
                            if (rotationAngle.swap)
                                0f
                            else
                                -rotationAngle.degrees.toFloat()
                        )
                        .background(Color.LightGray, RoundedCornerShape(Margin.S))
                        .padding(Margin.S)
                )
                // The weight takes the free width and pushes the degree label to the row end, and
                // the ellipsis keeps the row on one line.
                Text(
                    text = stringResource(R.string.rotate_video),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows the raw draft angle in degrees, which updates on each tap.
                Text(
                    text = "${rotationAngle.degrees}°",
                    modifier = Modifier,
                    fontSize = Font.XL,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // A tap anywhere on the row and the switch's own callback both write the same draft.
            // Either way the change stays local until submit.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { downloadPreviews = !downloadPreviews }
                    .padding(vertical = Margin.M),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Margin.L)
            ) {
                // The weight lets the two labels wrap within the space the switch leaves free.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = stringResource(R.string.download_previews),
                        fontWeight = FontWeight.Bold,
                        maxLines = 2
                    )
                    Text(
                        text = stringResource(R.string.download_previews_desc),
                        fontSize = Font.M,
                        maxLines = 5
                    )
                }
                Switch(
                    checked = downloadPreviews,
                    onCheckedChange = { downloadPreviews = it }
                )
            }

            // Hands both drafts to the caller. Closing the dialog is left to the onDismiss path.
            DialogButtons(
                onSubmit = { onSubmit(rotationAngle, downloadPreviews) },
                onDismiss = onDismiss
            )
        }
    }
}

/**
 * Shows the camera name with a row of search types under it. Each type is clickable, and the one
 * equal to type is bold. The row follows the iteration order of the types set.
 */
@Composable
private fun CameraTitleEvents(
        title: String,
        type: SearchType,
        types: Set<SearchType>,
        onSearchTypeChanged: (SearchType) -> Unit,
        onFilter: () -> Unit,
        onClose: () -> Unit
) {
    // Built on the local TopBar, so it gets the same translucent background and content color as
    // the camera bar.
    TopBar(
        title = {
            Column {
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(horizontalArrangement = Arrangement.spacedBy(Margin.S)) {
                    // Uses toString() of each SearchType as its label.
                    types.forEach { item ->
                        Text(
                            text = item.toString(),
                            modifier = Modifier.clickable { onSearchTypeChanged(item) },
                            fontWeight = if (item == type) FontWeight.Bold else null,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        },
        actions = {
            MenuItem(
                icon = Iconz.FilterAlt,
                color = MaterialTheme.colorScheme.primary,
                description = stringResource(R.string.events_filter),
                onClick = onFilter
            )
            MenuItem(
                icon = Iconz.Close,
                onClick = onClose
            )
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CameraTitleStreamChooser(
        title: String,
        isArchive: Boolean,
        state: CameraSettingsState2,
        onSelected: (StreamItem) -> Unit
) {
    // Live or archive streams and the current stream are picked together from the same flag, so
    // the bold match below compares within one list.
    val streams = if (isArchive) state.archiveStreams else state.liveStreams
    val current = if (isArchive) state.currentArchive else state.currentLive
    // With zero or one stream, the row is not clickable, no arrow is shown and no menu is
    // composed.
    val enabled = streams.size > 1
    // Only the row click and the menu's dismiss or select change this flag. The box's
    // onExpandedChange does not touch it.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { Timber.d("zed onExpandedChange, expanded=$it") }
    ) {
        Row(
            modifier = Modifier.clickable(enabled = enabled) { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The arrow appears only when there is a choice to make.
            if (enabled) {
                Icon(
                    imageVector = Iconz.ArrowDropDown,
                    contentDescription = null
                )
            }
        }
        if (enabled)
            // Lists every stream by its display name, with the current one in bold by equality.
            // Picking one reports it and closes the menu.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                streams.forEach { stream ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = phrasedName(stream),
                                fontWeight = if (stream == current) FontWeight.Bold else null
                            )
                        },
                        onClick = {
                            onSelected(stream)
                            expanded = false
                        }
                    )
                }
            }
    }
}

/**
 * Turns a stream name into display text by replacing each placeholder token with its localized
 * string. For example, "{default}" becomes the default_value text. It is composable because
 * stringResource needs composition.
 */
@Composable
private fun phrasedName(item: StreamItem): String {
    var name = item.name
            .replace("{default}", stringResource(id = R.string.default_value))
            .replace("{embedded}", stringResource(id = R.string.embedded))
            .replace("{noname}", stringResource(id = R.string.no_name))
    // Falls back only for an archive stream whose name came out empty. The embedded flag is
    // checked before the default flag, so an archive that is both is labelled embedded.
    if (name.isEmpty() && item is StreamItem.Archive)
        name = if (item.archive.isEmbedded) {
            stringResource(id = R.string.embedded)
        } else if (item.archive.isDefault) {
            stringResource(id = R.string.default_value)
        } else {
            stringResource(id = R.string.no_name)
        }
    return name
}

/**
 * Shows the export range begin and end, its length and a warning when the range is too long.
 * Tapping either end opens a date-time picker limited to archiveInterval and allowedPickerDays.
 * The new value goes to onBeginChange or onEndChange, and the picker then hides itself. This view
 * does not check begin against end.
 */
@Composable
private fun ExportIntervalView(
        state: TimelineState,
        onBeginChange: (Long) -> Unit = { },
        onEndChange: (Long) -> Unit = { }
) {
    // The formatters are made once per composition and use the default locale and time zone.
    val dateFormat = remember { FastDateFormat.getDateInstance(FastDateFormat.LONG) }
    val timeFormat = remember { FastDateFormat.getTimeInstance(FastDateFormat.MEDIUM) }
    // Two separate flags, so the begin and end pickers open independently.
    var beginPickerVisible by remember { mutableStateOf(false) }
    var endPickerVisible by remember { mutableStateOf(false) }
    // The background is the theme background at 75% alpha, so the video still shows through behind
    // the range text.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.75f))
            .fillMaxWidth()
            .padding(start = Margin.L, end = Margin.L, bottom = Margin.S),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Margin.S),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Margin.S),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Begin and end each show time over date, using the same two formatters.
            ExportIntervalViewText(
                date = dateFormat.format(state.exportInterval.begin),
                time = timeFormat.format(state.exportInterval.begin),
                onClick = { beginPickerVisible = true }
            )
            Icon(
                imageVector = Iconz.Remove, contentDescription = null,
                tint = MaterialTheme.colorScheme.contentColorFor(MaterialTheme.colorScheme.background)
            )
            ExportIntervalViewText(
                date = dateFormat.format(state.exportInterval.end),
                time = timeFormat.format(state.exportInterval.end),
                onClick = { endPickerVisible = true }
            )
        }
        // exports longer than 10 minutes are flagged
        val isOverLength = state.exportInterval.length > 600_000L
        // Length is in milliseconds, divided by 1000 for seconds. For example, 754000 ms gives 754
        // s and is over the limit, so it turns red. Exactly 600000 ms is not flagged, because the
        // test is strictly greater than.
        Text(
            text = StringUtils.formatSecondsToHHMMSS(LocalContext.current, state.exportInterval.length / 1000),
            color = if (isOverLength) MaterialTheme.colorScheme.error else Color.Unspecified,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        // The extra warning line is composed only while the length exceeds the limit.
        if (isOverLength) {
            Text(
                text = stringResource(R.string.export_length_warning),
                color = MaterialTheme.colorScheme.error,
                fontSize = Font.M,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
    // Composed after the Column and only while its flag is true. Both dismiss and change clear the
    // flag.
    if (beginPickerVisible) {
        MaterialDateTimePicker(
            current = state.exportInterval.begin,
            interval = state.archiveInterval,
            onDismiss = { beginPickerVisible = false },
            onChange = { onBeginChange(it); beginPickerVisible = false },
            allowedDays = state.allowedPickerDays
        )
    }
    // Same as the begin picker, but seeded with and reporting the end time.
    if (endPickerVisible) {
        MaterialDateTimePicker(
            current = state.exportInterval.end,
            interval = state.archiveInterval,
            onDismiss = { endPickerVisible = false },
            onChange = { onEndChange(it); endPickerVisible = false },
            allowedDays = state.allowedPickerDays
        )
    }
}

/**
 * A clickable column with the time in bold above the date, both in the content color for the theme
 * background.
 */
@Composable
private fun ExportIntervalViewText(date: String, time: String, onClick: () -> Unit = { }) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Margin.S),
    ) {
        Text(
            text = time,
            color = MaterialTheme.colorScheme.contentColorFor(MaterialTheme.colorScheme.background),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = date,
            color = MaterialTheme.colorScheme.contentColorFor(MaterialTheme.colorScheme.background),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Lists resolutions from two resource arrays paired by index, so names must have at least as many
 * entries as values. The entry whose value equals currentMjpegResolution is extra bold.
 */
@Composable
internal fun ResolutionChooserDialog(
    currentMjpegResolution: Int,
    onChosen: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Arrays are read once per composition. asList wraps each array as a list view without copying
    // the elements.
    val resolutionValues = remember {
        context.resources.getIntArray(R.array.resolution_values)
    }.asList()
    val resolutionNames = remember {
        context.resources.getStringArray(R.array.resolution_names)
    }.asList()
    Dialog1(title = stringResource(R.string.quality_resolution), onDismiss = onDismiss) {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(Margin.M)) {
            // Each row looks up its name by the same index as its value.
            itemsIndexed(resolutionValues) { index, value ->
                val name = resolutionNames[index]
                val isSelected = value == currentMjpegResolution
                Text(
                    text = name,
                    modifier = Modifier
                        .clickable {
                            onChosen(value)
                            onDismiss()
                        }
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = if (isSelected) FontWeight.ExtraBold else null
                )
            }
        }
        // Only a dismiss action is given, since choosing a row already submits.
        DialogButtons(onDismiss = onDismiss)
    }
}

/**
 * Observes the four model states itself. The default-constructed states are shown until each
 * LiveData emits.
 */
@Composable
private fun ToolbarActions(
    model: CameraModel,
    alertsCount: Int,
    onClickAlerts: () -> Unit,
    onPipCalled: () -> Unit,
    onSearch: () -> Unit,
    isEvents: Boolean,
) {
    val state by model.state.observeAsState(initial = CameraViewState())
    val stateEdit by model.stateEdit.observeAsState(initial = CameraEditState())
    val stateTimeline by model.stateTimeline.observeAsState(initial = TimelineState())
    val stateSettings by model.stateSettings.observeAsState(initial = CameraSettingsState2())
    // Outside edit mode, this shows the normal action set. In edit mode, it shows only an optional
    // search button and a close button that leaves edit mode.
    when {
        !stateEdit.isActivated -> {
            // TV mode is read once and remembered, so a change to the pref is not picked up while
            // this stays composed.
            val tvMode = remember { App.component.prefs().tvMode }
            // The MutableState holders are kept as values so ToolbarActionsMenu can set them. The
            // delegated vars below read and write the same holders.
            val settingsDialogOpen = remember { mutableStateOf(false) }
            val playMethodChooserOpen = remember { mutableStateOf(false) }
            var isSettingsDialogOpen by settingsDialogOpen
            var isPlayMethodChooserOpen by playMethodChooserOpen
            // isEvents here is the searchEnabled flag from TopBars, not the edit state. Search is
            // hidden in TV mode.
            if (!tvMode && isEvents) {
                MenuItem(
                    icon = Iconz.Search, color = MaterialTheme.colorScheme.primary,
                    onClick = onSearch,
                )
            }
            // The alerts button exists only for a positive count. Keying the pulse on the count
            // lets each new count restart the effect.
            if (alertsCount > 0) {
                PulseOnGrow(key = alertsCount, scale = 1.2f) {
                    IconButton(onClick = onClickAlerts) {
                        BadgedBox(badge = { Badge { Text(text = alertsCount.toString()) } }) {
                            Icon(Iconz.Notifications, contentDescription = null)
                        }
                    }
                }
            }
            // The comparison with true also covers a feature missing from the map, which reads as
            // null.
            if (state.features[Feature.Dewarp] == true) {
                MenuItem(
                    painter = painterResource(id = R.drawable.ic_dewarp2),
                    onClick = { model.editMode(Feature.Dewarp) }
                )
            }
            // Telemetry is offered only for live video, not while the timeline is in archive.
            if (state.features[Feature.Telemetry] == true && !stateTimeline.isArchive) {
                MenuItem(
                    painter = rememberVectorPainter(Iconz.ControlCamera),
                    onClick = { model.editMode(Feature.Telemetry) }
                )
            }
            // The overflow menu, and so any way to open the two dialogs below, is absent in TV
            // mode.
            if (!tvMode) {
                OverflowMenuIcon(imageVectorIcon = Iconz.MoreVert) {
                    ToolbarActionsMenu(state, stateTimeline, onPipCalled, stateSettings, model, playMethodChooserOpen, settingsDialogOpen)
                }
            }
            // Submit forwards both values to the model. Whether the dialog is shown depends only
            // on isSettingsDialogOpen.
            if (isSettingsDialogOpen) {
                CameraSettingsDialog(
                    state = state,
                    onSubmit = { angle, downloadPreviews ->
                        model.onRotationAngleChanged(angle)
                        model.onDownloadPreviewsChanged(downloadPreviews)
                    },
                    onDismiss = { isSettingsDialogOpen = false }
                )
            }
            // Seeded with the current play method, keyframes and available methods from the view
            // state. Submit forwards the choice and the download flag to the model.
            if (isPlayMethodChooserOpen) {
                PlayMethodChooser(
                    current = state.playMethod,
                    keyframes = state.keyframes,
                    available = state.playMethods,
                    onSubmit = { method, download -> model.setPlayMethodAndSave(method, download) },
                    onCancel = { isPlayMethodChooserOpen = false }
                )
            }
        }
        else -> {
            // In edit mode, search appears only when the edit state is for events.
            if (stateEdit.isEvents)
                MenuItem(
                    icon = Iconz.Search, color = MaterialTheme.colorScheme.primary,
                    onClick = onSearch
                )
            // Passing null to editMode leaves edit mode.
            MenuItem(icon = Iconz.Close, onClick = { model.editMode(null) })
        }
    }
}

/**
 * A fixed-height bar with a half-transparent background, laid out as navigation icon, title and
 * actions in that order.
 */
@Composable
private fun TopBar(
    modifier: Modifier = Modifier,
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = { },
    actions: @Composable RowScope.() -> Unit = { }
) {
    // rowScope is for show actions aligned to end
    CompositionLocalProvider(LocalContentColor provides contentColorFor(MaterialTheme.colorScheme.background)) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.5f))
                .fillMaxWidth()
                .height(Size.L)
                .padding(start = Margin.L, end = Margin.S)
                .then(modifier),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            navigationIcon()
            // The weighted box takes all free width, which pushes the actions to the far end.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                title()
            }
            actions()
        }
    }
}

/**
 * Public entry for the camera top area. searchEnabled defaults to true and controls whether the
 * search action is offered outside edit mode.
 */
@Composable
fun TopBars(
    model: CameraModel,
    alertsCount: Int,
    searchEnabled: Boolean = true,
    searchType: SearchType,
    searchTypes: Set<SearchType>,
    onClickAlerts: () -> Unit,
    onPipCalled: () -> Unit,
    onFilter: () -> Unit,
    onEventSearchType: (SearchType) -> Unit
) {
    // Each state is observed with a default instance, so the bar can render before the model
    // emits.
    val state by model.state.observeAsState(CameraViewState())
    val stateTimeline by model.stateTimeline.observeAsState(TimelineState())
    val stateEdit by model.stateEdit.observeAsState(CameraEditState())
    val stateSettings by model.stateSettings.observeAsState(CameraSettingsState2())
    // Only a change of stateEdit.isEvents triggers the cross-fade. Other state changes recompose
    // in place.
    AnimatedContent(
        targetState = stateEdit.isEvents,
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        }
    ) { isEvents ->
        val cameraTitle = state.name
        // The events bar closes through model::cancelEvents. The camera bar's search action enters
        // events mode through model::editEvents.
        if (isEvents) {
            // Events toolbar
            CameraTitleEvents(
                title = cameraTitle,
                onFilter = onFilter,
                onClose = model::cancelEvents,
                type = searchType,
                types = searchTypes,
                onSearchTypeChanged = onEventSearchType
            )
        } else {
            // Camera and Archive toolbar
            TopBar(
                title = {
                    CameraTitleStreamChooser(
                        title = cameraTitle,
                        isArchive = stateTimeline.isArchive,
                        state = stateSettings,
                        onSelected = model::onStreamSelected
                    )
                },
                actions = {
                    ToolbarActions(
                        model = model,
                        alertsCount = alertsCount,
                        onClickAlerts = onClickAlerts,
                        onPipCalled = onPipCalled,
                        onSearch = model::editEvents,
                        isEvents = searchEnabled
                    )
                }
            )
        }
    }
}
