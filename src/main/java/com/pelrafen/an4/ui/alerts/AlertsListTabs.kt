/*
 * Shows alarm events in two tabs, active and closed, inside a pull-to-refresh container.
 * AlertsListTabs splits the incoming events by alert state and passes each group to ItemsList.
 * ItemsList turns the events into header, single and row entries through
 * buildEventsListWithHeaders and lays them out in a LazyColumn with sticky headers. When its
 * events are empty, it draws a no-connection or empty view on top of the list. TabLayout remembers
 * the selected tab index and renders that tab's page lambda. The three LazyItemScope functions
 * adapt item builders that take the item scope as an argument into extension calls.
 */
@file:OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)

package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.material3.ExperimentalMaterial3Api

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.utils.NoConnectionView
import com.pelrafen.an4.ui.utils.events.ListItem
import com.pelrafen.an4.ui.utils.events.buildEventsListWithHeaders
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.alerts.State
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.verticalScrollbar
import com.pelrafen.utils.ui.theme.Margin

@Composable
fun AlertsListTabs(
    items: List<AlarmEvent>,
    appearance: Appearance,
    columns: Int,
    compact: Boolean = false,
    onAction: (Action, AlarmEvent) -> Boolean,
    loading: Loading,
    onRefresh: () -> Unit = {},
) {
    val activeTitle = stringResource(R.string.alerts_active)
    val closedTitle = stringResource(R.string.alerts_closed)

    // Both lists start empty and are filled only by the effect below, after the first composition,
    // so the first frame shows empty tabs.
    var activeAlerts by remember { mutableStateOf<List<AlarmEvent>>(emptyList()) }
    var closedAlerts by remember { mutableStateOf<List<AlarmEvent>>(emptyList()) }

    // split alerts into active and closed ones
    LaunchedEffect(items.toList()) {
        // The key is a copy of items, so the effect reruns when the contents change, not only when
        // the list reference changes. Events with any state other than closed are keyed true. For
        // example, states open, closed, open give two active events and one closed event.
        items.groupBy {
            it.alertState.state != State.closed
        }.let {
            // When no event falls on one side, groupBy has no entry for that key, so the tab gets
            // an empty list instead of null.
            activeAlerts = it[true] ?: emptyList()
            closedAlerts = it[false] ?: emptyList()
        }
    }

    // The spinner shows only while loading is in progress and there is nothing to display yet. A
    // reload that happens while events are already listed runs without the indicator.
    PullToRefreshBox(
        isRefreshing = items.isEmpty() && loading is Loading.Progress,
        onRefresh = onRefresh,
    ) {
        // The content lambda receives the unsplit items, but it is only used when no tab page
        // matches the selected index. Here data always holds two pages and the selected index is
        // only ever set to 0 or 1, so that fallback is never shown.
        TabLayout(
            spacing = Margin.No,
            itemSpacing = Margin.No,
            data = listOf(
                Pair(first = activeTitle) { scope ->
                    ItemsList(
                        scope = scope,
                        items = activeAlerts,
                        appearance = appearance,
                        columns = columns,
                        loading = loading,
                        compact = compact,
                        onAction = onAction,
                        onRetry = onRefresh)
                },
                Pair(first = closedTitle) { scope ->
                    ItemsList(
                        scope = scope,
                        items = closedAlerts,
                        appearance = appearance,
                        columns = columns,
                        loading = loading,
                        compact = compact,
                        onAction = onAction,
                        onRetry = onRefresh)
                },
            ),
            content = { scope ->
                ItemsList(
                    scope = scope,
                    items = items,
                    appearance = appearance,
                    columns = columns,
                    loading = loading,
                    compact = compact,
                    onAction = onAction,
                    onRetry = onRefresh)
            }
        )
    }
}

@Composable
internal fun ItemsList(
    scope: BoxScope,
    items: List<AlarmEvent>,
    appearance: Appearance,
    columns: Int,
    loading: Loading,
    compact: Boolean = false,
    onAction: (Action, AlarmEvent) -> Boolean,
    onRetry: () -> Unit = {},
) {
    // Holds the flattened header/single/row entries across recompositions. It is rebuilt by the
    // effect below whenever the item contents, appearance or column count change.
    var listItems by remember { mutableStateOf<List<ListItem<AlarmEvent>>>(emptyList()) }

    LaunchedEffect(items.toList(), appearance, columns) {
        listItems = buildEventsListWithHeaders(items, appearance, columns)
    }

    // Sets the gap between list entries: TABLE rows sit 1dp apart, FEED uses a wide margin, and
    // every other appearance uses the medium margin.
    val spacer = when (appearance) {
        Appearance.TABLE -> 1.dp
        Appearance.FEED -> Margin.Lx
        else -> Margin.M
    }

    // The same state drives the scrollbar and is passed to each single item, so they all observe
    // one scroll position.
    val listState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier.verticalScrollbar(listState),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(spacer),
    ) {
        listItems.forEachIndexed { index, itemListItem ->
            when (itemListItem) {
                is ListItem.Header -> {
                    // The key is built from the header name, and LazyColumn requires keys to be
                    // unique. Two headers with the same name in one list would therefore collide.
                    stickyHeader(key = "stickyHeader" + itemListItem.name) {
                        ItemsListHeader(itemListItem)
                    }
                }

                is ListItem.Single -> {
                    // Single and row entries have no key, so the list identifies them by position.
                    item {
                        ItemsListSingle(
                            itemListItem,
                            index,
                            appearance,
                            onAction,
                            compact,
                            listState
                        )
                    }
                }

                is ListItem.Row -> {
                    item {
                        ItemsListRow(itemListItem, appearance, onAction, compact)
                    }
                }

                else -> {}
            }
        }
    }
    // This is drawn after the LazyColumn in the same BoxScope, so it sits over the empty list. The
    // retry view calls onRetry, which AlertsListTabs wires to onRefresh.
    if (items.isEmpty()) {
        if (loading is Loading.Error) {
            NoConnectionView(onRetry = onRetry)
        } else {
            EmptyView(
                scope = scope,
                modifier = Modifier.wrapContentSize(),
                icon = iconz.NotificationImportant,
                text = stringResource(R.string.no_events_yet)
            )
        }
    }
}

/**
 * Calls ItemsListStickyHeader(item) and invokes its result with this item scope.
 */
@Composable
internal fun LazyItemScope.ItemsListHeader(item: ListItem.Header<AlarmEvent>) = ItemsListStickyHeader(item)(this)

/**
 * Passes index and listState through unchanged to ItemsListSingleItem and invokes its result with
 * this item scope.
 */
@Composable
internal fun LazyItemScope.ItemsListSingle(
    item: ListItem.Single<AlarmEvent>,
    index: Int,
    appearance: Appearance,
    onAction: (Action, AlarmEvent) -> Boolean,
    compact: Boolean,
    listState: LazyListState,
) = ItemsListSingleItem(item, index, appearance, onAction, compact, listState)(this)

/**
 * Same adaptation for a row entry; unlike a single entry, it takes no index or list state.
 */
@Composable
internal fun LazyItemScope.ItemsListRow(
    item: ListItem.Row<AlarmEvent>,
    appearance: Appearance,
    onAction: (Action, AlarmEvent) -> Boolean,
    compact: Boolean,
) = ItemsListRowItems(item, appearance, onAction, compact)(this)

/** Tabs named by [data]'s titles over the chosen tab's page; [content] is the page where there are no tabs. */
@Composable
internal fun TabLayout(
    spacing: Dp,
    itemSpacing: Dp,
    data: List<Pair<String, @Composable (BoxScope) -> Unit>>,
    content: @Composable (BoxScope) -> Unit,
) = Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
    // The selected index persists across recompositions but is not reset if data shrinks.
    var selected by remember { mutableIntStateOf(0) }
    // With an empty data list, no tab row is drawn, and only content is shown.
    if (data.isNotEmpty()) TabRow(selectedTabIndex = selected) {
        data.forEachIndexed { index, (title, _) ->
            Tab(selected = index == selected, onClick = { selected = index }, Modifier.padding(itemSpacing), text = { Text(title) })
        }
    }
    // getOrNull makes an out-of-range index fall back to content instead of throwing.
    Box(Modifier.fillMaxSize()) { (data.getOrNull(selected)?.second ?: content)(this) }
}
