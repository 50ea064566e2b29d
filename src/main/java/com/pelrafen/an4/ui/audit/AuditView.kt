/*
 * Shows a server's audit log. It gets the AuditModel for that server, initialises it and loads the
 * first page once, then draws a toolbar with the interval name above the paged events list, whose
 * refresh and load-more go back to the model.
 */
package com.pelrafen.an4.ui.audit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.utils.events.EventsList
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.utils.ui.Toolbar

@Composable
fun AuditView(serverId: Long) = Column(Modifier.fillMaxSize()) {
    val model = screenModel(serverId.toString()) { App.component.auditModel() }
    val state by model.state.observeAsState(EventsState())
    // The effect is keyed on the model, so the first load runs once per model instance and not on
    // every recomposition. init is called before refresh so the model holds the server id before
    // the first page is asked for.
    LaunchedEffect(model) {
        model.init(serverId)
        model.refresh()
    }
    Toolbar(stringResource(R.string.nav_audit), subtitle = stringResource(state.currentIntervalName))
    auditContent(model, state)
}

/** The log entries as an events list: who (entity) did what (type) on what (description), when. */
@Composable
fun auditContent(model: AuditModel, state: EventsState) = EventsList(
    events = model.events,
    loading = state.loading,
    appearance = state.appearance,
    onAction = { _, _ -> false },
    onLoadMore = model::loadMore,
    onRefresh = model::refresh,
    canPaginate = state.canPaginate,
)
