/*
 * Provides building blocks for the events screens: date headers, a banner for newly arrived
 * events, the appearance and crop menu, filter rows that open choice dialogs, a count slider, and
 * a horizontal strip that loads more events on demand. The only state these composables keep is a
 * dialog's open flag. Every choice goes back through a callback, and the caller passes the new
 * value in.
 */
package com.pelrafen.an4.ui.utils.events

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.rounded.CheckBox
import androidx.compose.material.icons.rounded.CheckBoxOutlineBlank
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemView
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.FilterInterval
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.OverflowMenuIcon
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import java.text.DateFormat
import java.util.Date

/** The date over a group of events. */
@Composable
fun StickyHeaderView(name: String) = Text(
    name,
    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(vertical = Margin.S),
    style = MaterialTheme.typography.titleSmall,
)

/** How many events came after the list was loaded; a tap reloads it. */
@Composable
fun NewItemsView(count: Int, onRefresh: (() -> Unit)?) = Box(Modifier.fillMaxWidth().padding(Margin.S), Alignment.Center) {
    // A tap does nothing when onRefresh is null. The count both selects the plural form and fills
    // in its number.
    Surface(
        Modifier.clickable { onRefresh?.invoke() },
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.primary,
    ) { Text(pluralStringResource(R.plurals.new_events, count, count), Modifier.padding(Margin.S)) }
}

/**
 * A full-width indeterminate bar, also used as the trailing item of EventsRow while a page loads.
 */
@Composable
fun LinearProgress() = LinearProgressIndicator(Modifier.fillMaxWidth().padding(Margin.S))

/** The toolbar menu of an events list: its appearance and whether pictures are cropped to the object. */
@Composable
fun EventsAppearanceMenu(
    appearanceValue: Appearance,
    cropValue: Boolean,
    onAppearanceChange: (Appearance) -> Unit,
    onCropChange: (Boolean) -> Unit,
) = OverflowMenuIcon(iconz.GridView) {
    // Labels are looked up by Appearance.ordinal, so this list needs one label per entry, in the
    // order of Appearance.entries.
    val names = listOf(R.string.appearance_list, R.string.appearance_tile, R.string.appearance_table, R.string.appearance_feed)
    // The current appearance shows a checked box. Picking any entry, even the current one, closes
    // the menu and reports it.
    Appearance.entries.forEach {
        MenuItem(
            if (it == appearanceValue) iconz.CheckBox else iconz.CheckBoxOutlineBlank,
            labelTextId = names[it.ordinal],
        ) { hideOverflowMenu(); onAppearanceChange(it) }
    }
    // The item shows the crop icon when cropping is on and an empty box when it is off. A tap
    // reports the opposite of the current value.
    MenuItem(if (cropValue) iconz.Crop else iconz.CheckBoxOutlineBlank, labelTextId = R.string.crop_images) {
        hideOverflowMenu(); onCropChange(!cropValue)
    }
}

/** The interval and camera filters of an events list. */
@Composable
fun EventsFilterView(
    modifier: Modifier = Modifier,
    state: EventsState,
    onIntervalChange: (FilterInterval) -> Unit,
    onCamerasChange: (String) -> Unit,
) = Column(modifier) {
    // The arrows step to the period of the same length just before or after the current one, which
    // always produces a USERDEFINED interval.
    FilterTimeInterval(
        state.currentInterval,
        onIntervalChange,
        { onIntervalChange(state.currentInterval.prev()) },
        { onIntervalChange(state.currentInterval.next()) },
    )
    // The camera row appears only when the state asks for it.
    if (state.showCameraSelect) {
        // Choice 0 is the added all-cameras entry and reports an empty id; choice i maps to
        // state.cameras[i - 1]. An empty cameraName is shown as the all-cameras text, which also
        // marks that entry as selected in the dialog.
        FilterDialogList(
            iconz.Videocam, R.string.cameras, state.cameraName.ifEmpty { stringResource(R.string.all_cameras) },
            listOf(stringResource(R.string.all_cameras)) + state.cameras.map { it.name },
        ) { onCamerasChange(if (it == 0) "" else state.cameras[it - 1].id) }
    }
}

/** The interval: a choice of the last hour or day, and steps to the period before or after. */
@Composable
fun FilterTimeInterval(
    value: FilterInterval,
    onValueChange: (FilterInterval) -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
) = Row(verticalAlignment = Alignment.CenterVertically) {
    IconButton(onClick = onLeft) { Icon(iconz.ChevronLeft, contentDescription = null) }
    Box(Modifier.weight(1f)) {
        // A user-defined interval shows its begin and end as short date-times in the default
        // locale. A preset interval shows its name.
        val text = if (value is FilterInterval.USERDEFINED) value.timeInterval().let {
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).run { format(Date(it.begin)) + " - " + format(Date(it.end)) }
        } else stringResource(FilterInterval.nameOf(value))
        // The dialog offers only the two presets. Custom periods come from stepping with the
        // arrows.
        val choices = listOf(FilterInterval.LAST_HOUR, FilterInterval.LAST_24_HOURS)
        FilterDialogList(iconz.Schedule, R.string.filter_interval, text, choices.map { stringResource(FilterInterval.nameOf(it)) }) {
            onValueChange(choices[it])
        }
    }
    IconButton(onClick = onRight) { Icon(iconz.ChevronRight, contentDescription = null) }
}

/** A filter row showing [value]; a tap opens the list of [items] to choose one from. */
@Composable
fun FilterDialogList(icon: ImageVector, @StringRes label: Int, value: String, items: List<String>, onSelect: (Int) -> Unit) {
    // The open flag lives in each row, so every row opens and closes its own dialog.
    var open by remember { mutableStateOf(false) }
    ListItemPro(title = stringResource(label), caption = value, icon = { Icon(icon, contentDescription = null) }) { open = true }
    // Dismissing the dialog or picking an item closes it. Picking also reports the item's index.
    if (open) Dialog1({ open = false }, stringResource(label)) {
        // An item is marked selected when its text equals the shown value, so every item with that
        // text is marked.
        items.forEachIndexed { index, item ->
            ListItemPro(title = item, selected = item == value) { open = false; onSelect(index) }
        }
    }
}

/** A filter row showing [value]; a tap opens the list of [items] to check any of them. */
@Composable
fun FilterDialogMutliselectList(
    icon: ImageVector,
    @StringRes label: Int,
    value: String,
    items: List<String>,
    isSelected: (Int) -> Boolean,
    action: (Int, Boolean) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    ListItemPro(title = stringResource(label), caption = value, icon = { Icon(icon, contentDescription = null) }) { open = true }
    // Unlike the single-choice list, tapping an item leaves the dialog open so several items can
    // be toggled.
    if (open) Dialog1({ open = false }, stringResource(label)) {
        items.forEachIndexed { index, item ->
            val checked = isSelected(index)
            ListItemPro(title = item, icon = { Icon(if (checked) iconz.CheckBox else iconz.CheckBoxOutlineBlank, null) }) {
                action(index, !checked)
            }
        }
    }
}

/** A number from 1 to 100 on a slider, shown through [format]. */
@Composable
fun FilterCount(icon: ImageVector, @StringRes label: Int, value: Int, format: (Int) -> String, onValueChange: (Int) -> Unit) =
    Column {
        // The row does nothing when tapped; only the slider below changes the value.
        ListItemPro(title = stringResource(label), caption = format(value), icon = { Icon(icon, contentDescription = null) }) {}
        // The slider position is truncated to an Int, so 42.7 reports 42. Moving within one unit
        // may report the same number several times.
        Slider(value.toFloat(), { onValueChange(it.toInt()) }, valueRange = 1f..100f)
    }

/** A strip of events; the next page loads when its end shows. */
@Composable
fun EventsRow(
    items: List<AlarmEvent>,
    appearance: Appearance,
    loading: Loading = Loading.Idle,
    canPaginate: Boolean = false,
    onLoadMore: () -> Unit = {},
    onAction: (Action, AlarmEvent) -> Boolean,
) {
    // The list state is read during composition, so scrolling recomposes this function and updates
    // last.
    val state = rememberLazyListState()
    // The index of the last visible item, or 0 before anything has been laid out.
    val last = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // Reruns whenever the last visible index or the loading state changes. It requests a page only
    // when paging is allowed, nothing is loading and the last event is in view. For example, with
    // 20 items, index 19 in view calls onLoadMore. With no items, 0 ≥ −1, so a page is requested
    // at once.
    LaunchedEffect(last, loading) {
        if (canPaginate && loading !is Loading.Progress && last >= items.size - 1) onLoadMore()
    }
    LazyRow(state = state, horizontalArrangement = Arrangement.spacedBy(Margin.S)) {
        // Each event is drawn at a fixed width in the chosen appearance, and its actions go to
        // onAction.
        items(items) { item ->
            Box(Modifier.width(Size.H2)) { EventItemView(item = item, style = appearance, onAction = onAction) }
        }
        if (loading is Loading.Progress) item { LinearProgress() }
    }
}
