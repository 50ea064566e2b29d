package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.layout.Arrangement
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
fun AlertsList2(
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

    // Both lists start empty and are filled only after the effect below runs, so the first frame
    // shows empty tabs even when items is not.
    var activeAlerts by remember { mutableStateOf<List<AlarmEvent>>(emptyList()) }
    var closedAlerts by remember { mutableStateOf<List<AlarmEvent>>(emptyList()) }

    // split alerts into active and closed ones
    LaunchedEffect(items) {
        // Any state other than closed counts as active. A group with no members is absent from the
        // map, hence the empty-list fallbacks.
        items.groupBy {
            it.alertState.state != State.closed
        }.let {
            activeAlerts = it[true] ?: emptyList()
            closedAlerts = it[false] ?: emptyList()
        }
    }

    // The indicator shows only while nothing is loaded yet. A reload over existing items shows no
    // spinner.
    PullToRefreshBox(
        isRefreshing = items.isEmpty() && loading is Loading.Progress,
        onRefresh = onRefresh,
    ) {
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
    var listItems by remember { mutableStateOf<List<ListItem<AlarmEvent>>>(emptyList()) }

    // The grouped list is rebuilt whenever the events, appearance or column count change. Until
    // the first run it stays empty.
    LaunchedEffect(items, appearance, columns) {
        listItems = buildEventsListWithHeaders(items, appearance, columns)
    }

    // TABLE rows sit almost flush, FEED cards get the widest gap and other appearances get a
    // medium gap.
    val spacer = when (appearance) {
        Appearance.TABLE -> 1.dp
        Appearance.FEED -> Margin.Lx
        else -> Margin.M
    }

    val listState = rememberLazyListState()
    LazyColumn(
        modifier = Modifier.verticalScrollbar(listState),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(spacer),
    ) {
        listItems.forEachIndexed { index, itemListItem ->
            when (itemListItem) {
                is ListItem.Header -> {
                    // Lazy list keys must be unique, so header names must not repeat within one
                    // list.
                    stickyHeader(key = "stickyHeader" + itemListItem.name) {
                        ItemsListHeader(itemListItem)
                    }
                }

                is ListItem.Single -> {
                    item {
                        // index is the position in listItems, which counts headers too, not the
                        // position among events.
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
    // The placeholder is drawn over the empty list. An error offers a retry. Any other state,
    // including one still loading, shows the empty view.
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
