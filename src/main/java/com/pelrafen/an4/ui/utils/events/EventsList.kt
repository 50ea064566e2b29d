/*
 * Turns a list of alarm events into a lazy list grouped by date and shows it in one of several
 * layouts. buildEventsListWithHeaders drops events whose tag repeats and puts a header before each
 * formatted date. For the tile layout it packs each day into fixed-width rows, padding the last
 * row with empty cells. EventsList keeps the built list in state and rebuilds it in an effect when
 * its inputs change. It scrolls to the event matching focusTime, asks for the next page near the
 * end and adds a progress or error footer. A banner with the count of ahead events fades in and
 * out.
 */
package com.pelrafen.an4.ui.utils.events

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.tag
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemView
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.verticalScrollbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

import java.text.DateFormat

import kotlin.math.abs

/**
 * Medium-style date format in the default locale and time zone, created once. Events whose times
 * format to the same string share one header.
 */
private val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

/**
 * Builds the flat item list the lazy column renders. Headers come in the order their date first
 * appears in the input, and events keep input order within each day. An empty input gives an empty
 * list. columnsCount must be positive for the tile layout, because chunked rejects a size below
 * one.
 */
fun buildEventsListWithHeaders(
    list: List<AlarmEvent>,
    appearance: Appearance,
    columnsCount: Int
): List<ListItem<AlarmEvent>> {
    val uniqueTags = mutableSetOf<String>()
    // Set.add returns false for a tag already seen, so only the first event with each tag stays.
    // The shadowing name makes every later step use the filtered list.
    val list = list.filter { item ->
        uniqueTags.add(item.tag)
    }
    val groups = if (list.isNotEmpty()) {
        // Groups positions in the filtered list rather than the events themselves, so the tile
        // branch can pad rows with an out-of-range index.
        list.indices.groupBy {
            dateFormat.format(list[it].dateUtc)
        }
    } else emptyMap()
    return buildList {
        when(appearance) {
            Appearance.LIST, Appearance.TABLE, Appearance.FEED -> {
                groups.forEach { group ->
                    add(ListItem.Header(group.key))
                    group.value.forEach {
                        add(ListItem.Single(list[it]))
                    }
                }
            }
            Appearance.TILE -> {
                groups.forEach { group ->
                    add(ListItem.Header(group.key))
                    // Example with columnsCount 3 and five events on one day: the chunks [0,1,2]
                    // and [3,4] become a full row and a padded row [3,4,-1]. getOrNull turns the
                    // -1 into a null, which is an empty cell.
                    group.value.chunked(columnsCount).forEach { row ->
                        if (row.size == columnsCount) {
                            add(ListItem.Row(row.map { list.getOrNull(it) }))
                        } else {
                            val updatedRow = buildList {
                                addAll(row)
                                repeat(columnsCount - row.size) {
                                    add(-1) // add empty
                                }
                            }
                            add(ListItem.Row(updatedRow.map { list.getOrNull(it) }))
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EventsList(
    events: List<AlarmEvent>,
    loading: Loading? = Loading.Idle,
    focusTime: Long = 0,
    appearance: Appearance,
    columnsCount: Int = 3,
    onAction: (Action, AlarmEvent) -> Boolean,
    underCamera: Boolean = false,
    cropImage: Boolean = false,
    onLoadMore: (() -> Unit)? = {},
    onRefresh: (() -> Unit)? = {},
    canPaginate: Boolean = false,
    aheadEvents: Int = 0
) {
    // Non-tile layouts use one column, so chunking passes the events through one a row.
    val mappedColumnsCount = if (appearance == Appearance.TILE) columnsCount else 1
    val state = rememberLazyListState()
    // Reading layoutInfo during composition makes this recompose on scroll. The new value then
    // acts as a key for the pagination effect below.
    val lastVisibleIndex = state.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // Stays empty until the effect below first runs, so the first frame shows no rows.
    val items = remember { mutableStateOf(emptyList<ListItem<AlarmEvent>>()) }
    val verticalArrangementSize = remember { mutableStateOf(0.dp) }
    // The list is rebuilt when the events, appearance or column count change. The key is a copy, as
    // a state list changed in place stays the same object.
    LaunchedEffect(events.toList(), appearance, mappedColumnsCount) {
        items.value = buildEventsListWithHeaders(events, appearance, mappedColumnsCount)
    }
    // Item spacing per layout: none for the table, Size.s for the feed and Margin.ms for list and
    // tile.
    LaunchedEffect(appearance) {
        verticalArrangementSize.value = when (appearance) {
            Appearance.TABLE -> 0.dp
            Appearance.FEED -> Size.s
            else -> Margin.ms
        }
    }

    // Runs only when focusTime changes. Zero means there is nothing to focus.
    LaunchedEffect(focusTime) {
        if (focusTime == 0L) return@LaunchedEffect
        // The lazy item that shows event i: date headers take lazy indexes too, and a dropped
        // duplicate is shown by the kept event with its tag.
        fun rowOf(i: Int) = items.value.indexOfFirst { item ->
            when (item) {
                is ListItem.Single -> item.item.tag == events[i].tag
                is ListItem.Row -> item.items.any { it?.tag == events[i].tag }
                else -> false
            }
        }
        // Skips the first visible item.
        val indexes = state.layoutInfo.visibleItemsInfo.drop(1).map { item -> item.index }
        // If an event with exactly focusTime already sits in a visible row other than the first,
        // the list scrolls to that row. Otherwise it scrolls to the row of the event nearest in
        // time. For example, focusTime 1000 with events at 400 and 1300 picks 1300, since 300 is
        // less than 600.
        val closestIndex = events.indices.minByOrNull { abs(events[it].dateUtc - focusTime) }
        val index = events.indices.firstOrNull { events[it].dateUtc == focusTime && rowOf(it) in indexes } ?: -1
        if (index >= 0) {
            state.animateScrollToItem(rowOf(index))
        } else {
            if (closestIndex != null && closestIndex < events.size) {
                state.animateScrollToItem(rowOf(closestIndex))
            }
        }
    }

    // Keyed on loading and the last visible index, so the check repeats after each load state
    // change and each scroll step. With 20 lazy items, last is 18, so reaching item 18 or 19 while
    // the state is Success asks for more. The last > 0 test keeps lists of two items or fewer from
    // firing.
    LaunchedEffect(loading, lastVisibleIndex) {
        val last = state.layoutInfo.totalItemsCount - 2
        if (canPaginate && lastVisibleIndex >= last && last > 0 && loading is Loading.Success) {
            onLoadMore?.invoke()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = Margin.m)
            .verticalScrollbar(state),
        contentPadding = PaddingValues(vertical = Margin.ms),
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(verticalArrangementSize.value),
        state = state,
    ) {
        // index is the lazy position with headers and rows included, so isEven alternates over
        // lazy items rather than over events alone.
        items.value.forEachIndexed { index, item ->
            when (item) {
                is ListItem.Header -> {
                    // The prefix keeps header keys apart from the tag keys used by event items.
                    stickyHeader(key = "stickyHeader" + item.name) {
                        StickyHeaderView(item.name)
                    }
                }
                is ListItem.Single -> {
                    val itemAlarmEvent = item.item
                    // Tags are unique after the filter in buildEventsListWithHeaders, so they
                    // serve as lazy keys and let item state follow an event across rebuilds.
                    item(key = itemAlarmEvent.tag) {
                        EventItemView(
                            item = itemAlarmEvent,
                            style = appearance,
                            selected =  itemAlarmEvent.dateUtc == focusTime,
                            onAction = onAction,
                            isEven = index % 2 == 0,
                            underCamera = underCamera,
                            cropImage = cropImage,
                        )
                    }
                }
                is ListItem.Row -> {
                    // Rows have no key, so they are tracked by position. Each cell takes an equal
                    // share of the width, and a null cell leaves its Box empty to keep the column
                    // in place.
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Margin.ms),
                            verticalAlignment = Alignment.Top,
                        ) {
                            item.items.forEach {
                                Box(modifier = Modifier.weight(1f)) {
                                    if (it != null) {
                                        EventItemView(
                                            item = it,
                                            style = appearance,
                                            selected =  it.dateUtc == focusTime,
                                            onAction = onAction,
                                            underCamera = underCamera,
                                            cropImage = cropImage,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }

        }
        // The footer appears only once some events exist. It shows a determinate progress bar
        // while loading, or a warning row on error.
        if (events.isNotEmpty()) {
            if (loading is Loading.Progress && !loading.isInteterminate) {
                item {
                    LinearProgress()
                }
            } else if (loading is Loading.Error) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(Margin.s).animateItemPlacement()) {
                        Row(
                            modifier = Modifier.align(Alignment.Center),
                            horizontalArrangement = Arrangement.spacedBy(Margin.m),
                            verticalAlignment = Alignment.Top
                        ) {
                            Icon(
                                imageVector = Iconz.Warning,
                                contentDescription = "error",
                                modifier = Modifier.align(Alignment.CenterVertically)
                            )
                            // An empty error message falls back to the generic network error
                            // string.
                            Text(loading.message.ifEmpty {stringResource(R.string.network_error)}, modifier = Modifier.align(Alignment.CenterVertically))
                        }
                    }
                }
            }
        }
    }

    // Fades the new-items banner in while aheadEvents is positive and out when it returns to zero.
    // onRefresh is passed through as given.
    AnimatedVisibility(
        visible = aheadEvents > 0,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        NewItemsView(aheadEvents, onRefresh)
    }
}
