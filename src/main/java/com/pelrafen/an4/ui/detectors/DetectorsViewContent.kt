/*
 * Renders the detectors' event screen as a composable function object: an events list under
 * pull-to-refresh, inside a tile box whose size is kept in Prefs, plus an event detail dialog and
 * error or empty placeholders. Refresh, retry and paging go through DetectorsModel, while
 * EventsState supplies the loading, appearance and paging flags. A remembered detail-event holder
 * links the list to the dialog. The refresh spinner shows only while the list is empty and loading
 * is in progress.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.pelrafen.an4.ui.detectors

import androidx.compose.material3.ExperimentalMaterial3Api

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.SheetState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailDialog
import com.pelrafen.an4.ui.utils.NoConnectionView
import com.pelrafen.an4.ui.utils.events.EventsList
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.ScalableItemsBox
import com.pelrafen.utils.ui.theme.Size

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * Implements the composable lambda type, so an instance can be passed wherever composable content
 * is expected; all inputs are fixed at construction.
 */
class DetectorsViewContent(
    private val model: DetectorsModel,
    private val paddingValues: PaddingValues,
    private val prefs: Prefs,
    private val state: EventsState,
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Holds the event chosen for the detail dialog and starts as null; remember keeps it
        // across recompositions.
        val detailEvent = remember { mutableStateOf<AlarmEvent?>(null) }
        // Dismissing the dialog resets the selection to null.
        EventDetailDialog(
            event = detailEvent.value,
            list = model.events,
            onDismiss = { clearDetailEvent(detailEvent) }
        )
        // The tile size is read from Prefs but saved back only while the appearance is TILE, so
        // resizing in other appearances leaves the stored size unchanged; the box passes the
        // number of items per row to its content.
        ScalableItemsBox(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            getTileSizeDp = { getTileSizeDp(prefs) },
            setTileSizeDp = {
                if (state.appearance == Appearance.TILE)
                    prefs.eventsTileSizeDp = it
            },
            minTileSize = Size.lx
        ) { itemsInRow ->
            PullToRefreshBox(
                isRefreshing = model.events.isEmpty() && state.loading is com.pelrafen.utils.ui.Loading.Progress,
                onRefresh = { refreshEvents(model) },
                modifier = Modifier.fillMaxSize()
            ) {
                // A single column of tiles is shown as a feed instead
                val appearance = if (itemsInRow == 1 && state.appearance == Appearance.TILE)
                    // For example, with itemsInRow 1 and TILE, FEED is used both for layout and
                    // for the click handling below.
                    Appearance.FEED
                else
                    state.appearance
                // Both refresh routes, the pull gesture and the list's own onRefresh, end in
                // model.refresh(), and onLoadMore pages through model.loadMore().
                EventsList(
                    events = model.events,
                    loading = state.loading,
                    focusTime = 0,
                    cropImage = state.cropImages,
                    onLoadMore = { loadMoreEvents(model) },
                    onRefresh = { reloadEvents(model) },
                    canPaginate = state.canPaginate,
                    aheadEvents = state.aheadEvents,
                    appearance = appearance,
                    columnsCount = itemsInRow,
                    onAction = { action, event ->
                        if (action is Action.Click) {
                            // In feed appearance a click opens no dialog, including when a single
                            // tile column was turned into a feed.
                            if (appearance != Appearance.FEED) {
                                Timber.i("show event details dialog")
                                detailEvent.value = event
                            }
                            // Every click returns true whether or not a dialog opened, and other
                            // actions return false.
                            true
                        } else
                            false
                    }
                )
                // Placeholders appear only with no events. Error offers a retry that refreshes.
                // Empty shows the no-events text, then a newline, then the interval name in
                // brackets. Any other loading state adds nothing.
                if (model.events.isEmpty()) {
                    when (state.loading) {
                        is com.pelrafen.utils.ui.Loading.Error -> NoConnectionView(
                            onRetry = { refreshEvents(model) }
                        )

                        is com.pelrafen.utils.ui.Loading.Empty -> EmptyView(
                            icon = com.pelrafen.an4.ui.utils.theme.iconz.Notifications,
                            tip = stringResource(R.string.no_events_yet) + "\n(" + stringResource(state.currentIntervalName) + ")",
                            content = { Column { EmptyViewContent(model, coroutineScope, sheetState) } },
                            modifier = Modifier.wrapContentWidth()
                        )

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Each helper forwards one call to the model, the prefs or the selection holder, which keeps
     * the lambdas above short.
     */
    companion object {
        private fun clearDetailEvent(
            state: MutableState<AlarmEvent?>
        ) {
            state.value = null
        }

        private fun refreshEvents(model: DetectorsModel) {
            model.refresh()
        }

        private fun getTileSizeDp(prefs: Prefs) = prefs.eventsTileSizeDp

        private fun loadMoreEvents(model: DetectorsModel) {
            model.loadMore()
        }

        private fun reloadEvents(model: DetectorsModel) {
            model.refresh()
        }
    }
}
