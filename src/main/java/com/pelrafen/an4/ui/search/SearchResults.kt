/*
 * Shows the events a search found in a single-column list, with a detail dialog for the tapped
 * event. When there are no events, a view chosen by the loading state is shown instead. List
 * refresh and the no-connection retry both call onRetry.
 */
package com.pelrafen.an4.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventDetailDialog
import com.pelrafen.an4.ui.utils.NoConnectionView
import com.pelrafen.an4.ui.utils.events.EventsList
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.Loading

/** The events a search found (a tap opens their details), or why there are none. */
@Composable
fun SearchResults(modifier: Modifier, events: List<AlarmEvent>, loading: Loading, appearance: Appearance, onRetry: () -> Unit) =
    Box(modifier.fillMaxSize()) {
        // A null value means the dialog is closed; a click sets the event and dismissing clears
        // it.
        var detailEvent by remember { mutableStateOf<AlarmEvent?>(null) }
        EventDetailDialog(event = detailEvent, list = events, onDismiss = { detailEvent = null })
        // The onAction result is true only for clicks, which open the details; other actions
        // return false.
        EventsList(events = events, loading = loading, appearance = appearance, columnsCount = 1, onRefresh = onRetry, onAction = { action, event ->
            (action is Action.Click).also { if (it) detailEvent = event }
        })
        // Only applies with no events. Progress and Success then show nothing beyond the list, and
        // an error or empty state with events already listed adds nothing.
        if (events.isEmpty()) when (loading) {
            is Loading.Error -> NoConnectionView(onRetry = onRetry)
            is Loading.Empty -> EmptyView(iconz.Search, text = stringResource(R.string.search_nothing_found), scope = this)
            is Loading.Idle -> EmptyView(iconz.Search, text = stringResource(R.string.search_tip), scope = this)
            else -> {}
        }
    }
