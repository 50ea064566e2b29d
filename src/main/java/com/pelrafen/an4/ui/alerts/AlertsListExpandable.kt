/*
 * Shows alarm events in a lazy column, split into active and closed groups that get collapsible
 * sticky headers when both groups are present. AlertsListExpandable keeps each group's expanded
 * flag in a snapshot map. A LaunchedEffect calls buildAlertsList again whenever the items, that
 * map, the appearance or the column count change, and stores the resulting flat list in state.
 * buildAlertsList sorts each expanded group and emits either one entry per event or fixed-width
 * rows for the tile layout. The composable turns each flat entry into a sticky header or a lazy
 * item, and overlays a spinner or an empty view.
 */
@file:OptIn(ExperimentalFoundationApi::class)

package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.ExperimentalFoundationApi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemView
import com.pelrafen.an4.ui.utils.events.ListItem
import com.pelrafen.an4.ui.utils.events.StickyHeaderView
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.verticalScrollbar

@Composable
fun AlertsListExpandable(
    items: List<AlarmEvent>,
    loading: Boolean,
    appearance: Appearance,
    columns: Int,
    cropImage:Boolean = false,
    onAction: (action: Action, item: AlarmEvent) -> Boolean
) {
    // Keyed by isClosed(), so false is the active group and true is the closed group. A missing
    // key counts as expanded. Toggling a header writes here, which changes the effect's keys and
    // rebuilds the list.
    val expandedStates = remember { mutableStateMapOf<Boolean, Boolean>() }
    val listItems = remember { mutableStateOf(listOf<ListItem<AlarmEvent>>()) }

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the effect's coroutine, so buildAlertsList gets plain strings.
    val alerts_active = stringResource(id = R.string.alerts_active)
    val alerts_closed = stringResource(id = R.string.alerts_closed)

    // Rebuild the list whenever the items or the expanded/collapsed groups change
    LaunchedEffect(
        items.map { it.hashCode() },
        expandedStates.entries.map { it.hashCode() },
        appearance,
        columns,
    ) {
        // Until this first runs, listItems is empty, so the empty view can appear briefly when
        // loading is false.
        listItems.value =
            buildAlertsList(items, expandedStates, appearance, columns, alerts_active, alerts_closed)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val lazyListState = rememberLazyListState()

        // Table rows sit almost flush, feed cards get the larger margin, and every other
        // appearance uses the medium margin.
        val spaceBy = when(appearance){
            Appearance.TABLE -> 1.dp
            Appearance.FEED -> Margin.lx
            else -> Margin.m
        }

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(spaceBy),
            state = lazyListState,
            modifier = Modifier.padding(horizontal = Margin.m).verticalScrollbar(lazyListState)
        ) {
            // The index counts headers as well as events, so the alternating gray background
            // shifts after each header. For example, with a header at 0, the first event at 1 is
            // not gray.
            listItems.value.forEachIndexed { index, item ->
                when (item) {
                    is ListItem.Header -> {
                        // The key includes the header text, and the active header's text includes
                        // the count once there are more than 3 events, so its key changes as that
                        // count changes.
                        stickyHeader(
                            key = "stickyHeader" + item.name,
                        ) { StickyHeaderView(item.name) }
                    }

                    is ListItem.HeaderCollapsible -> stickyHeader(key = "stickyHeader" + item.name) {
                        // The fallback of true matches the default in buildAlertsList, so a group
                        // that was never toggled starts expanded.
                        val isExpanded = expandedStates[item.state.isClosed()] ?: true
                        StickyHeaderViewCollapsible(
                            name = item.name,
                            checked = isExpanded
                        ) { expanded ->
                            expandedStates[item.state.isClosed()] = expanded
                        }
                    }

                    is ListItem.Single -> {
                        // Only single-item layouts alternate the background; tile rows never pass
                        // grayBackground.
                        item { EventItemView(item = item.item,
                            appearance = appearance,
                            grayBackground = index % 2 == 0,
                            cropImage = cropImage,
                            onAction = { action, _ ->
                                onAction(action, item.item)
                            })
                        }
                    }

                    is ListItem.Row -> item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(Margin.m),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Every row holds exactly rowSize cells because buildAlertsList pads
                            // the last row with nulls.
                            repeat(item.items.size) { index ->
                                val event = item.items[index]
                                // Empty cells (null) keep the row's column width
                                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    if (event != null) {

                                        EventItemView(item = event,
                                            appearance = appearance,
                                            cropImage = cropImage,
                                            onAction = { action, _ ->
                                                onAction(action, event)
                                            })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The spinner draws on top of whatever list is already shown. The empty view needs both
        // loading to be off and the flat list to be empty.
        if (loading) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else if (listItems.value.isEmpty()) {
            EmptyView(
                icon = iconz.Notifications,
                title = stringResource(id = R.string.no_alerts_available),
            )
        }
    }
}

fun buildAlertsList(
    items: List<AlarmEvent>,
    expandedStates: SnapshotStateMap<Boolean, Boolean>,
    appearance: Appearance,
    columns: Int,
    alerts_active: String,
    alerts_closed: String,
): MutableList<ListItem<AlarmEvent>> {
    // Only the tile layout puts several events on a row; every other appearance places one event
    // per row.
    val rowSize = (if (appearance == Appearance.TILE) columns else 1)
    val listItems: MutableList<ListItem<AlarmEvent>> = mutableListOf()


    // Active alerts (false) come before closed ones (true)
    val sorted = items.groupBy { it.alertState.state.isClosed() }.toSortedMap()
    // Headers appear only when both active and closed alerts exist. With a single group there is
    // no header, so that group cannot be collapsed and is shown whatever was stored for it.
    sorted.entries.forEach { entry ->
        if (sorted.size > 1) {
            // The active header shows a count only above 3: with 5 active events its name is
            // alerts_active followed by " (5)". The closed header never shows a count.
            val headerItem: ListItem<AlarmEvent> = if (!entry.key) {
                ListItem.HeaderCollapsible(
                    if (entry.value.size > 3) "$alerts_active (${entry.value.size})" else alerts_active,
                    State.reaction
                )
            } else {
                ListItem.HeaderCollapsible(alerts_closed, State.closed)
            }
            listItems.add(headerItem)
        }
        // With only one group there is no header to toggle, so it is always expanded whatever the
        // map holds.
        val expanded = sorted.size == 1 || (expandedStates[entry.key] ?: true)
        if (expanded) {
            // sortedWith is stable, so the second sort, by descending priority ordinal, decides
            // the order. The first sort, newest dateUtc first, only orders events that share a
            // priority.
            val itemsList = entry.value
                .sortedWith(Comparator<AlarmEvent> { o1, o2 ->
                    return@Comparator o2.dateUtc.compareTo(o1.dateUtc)

                })
                .sortedWith(Comparator<AlarmEvent> { o1, o2 ->
                    return@Comparator o2.alertState.priority.ordinal.compareTo(o1.alertState.priority.ordinal)
                })

            // Tile appearance fills rows of rowSize events; any other appearance adds each event
            // as a single entry.
            when(appearance){
                Appearance.TILE ->{
                        // Last row is padded with nulls up to the column count
                        itemsList.chunked(rowSize).forEach { items ->
                            if(items.size == rowSize){
                                listItems.add(ListItem.Row(items))
                            }else{
                                // For example, 7 events with 3 columns chunk into 3, 3 and 1. The
                                // last chunk gets two nulls, giving three cells that keep the
                                // column widths.
                                val mutableList = items.toMutableList<AlarmEvent?>()
                                repeat (rowSize-items.size) {
                                    mutableList.add(null)
                                }
                                listItems.add(ListItem.Row(mutableList))
                            }
                        }
                }
                else -> {
                    itemsList.forEach {
                        listItems.add(ListItem.Single(it))
                    }
                }
            }
        }
    }
    // The order is: active header, active events, closed header, closed events. Headers are
    // present only when both groups exist, and a collapsed group keeps its header but has no
    // events.
    return listItems
}
