/*
 * Shows a plate search screen over a model keyed by camera and plate. The first run initializes
 * the model for the camera and, when a plate came with the route, sets it and searches at once.
 * The filter panel edits the pattern, interval and camera directly on the model, and its button
 * closes the panel and refreshes. The toolbar subtitle always shows the model's current pattern.
 */
package com.pelrafen.an4.ui.search.plate

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.search.PlateSearchState
import com.pelrafen.an4.ui.search.SearchResults
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.events.EventsFilterView
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin

/** Plate search: the recognized plates like targetPlate (* and ? as wildcards) of a camera or of all, newest first. */
@Composable
fun SearchByPlateView(targetCameraId: String, targetPlate: String) {
    // Each camera and plate pair gets its own model; returning with the same pair reuses it.
    val model = screenModel("$targetCameraId/$targetPlate") {
        PlateModel(App.component.clientProvider, App.component.prefs(), App.component.analytics())
    }
    val state by model.state.observeAsState(EventsState())
    val plateState by model.plateSearchState.observeAsState(PlateSearchState())
    // Starts open only when no plate was passed, so the user can type one.
    var showFilter by remember { mutableStateOf(targetPlate.isEmpty()) }
    // Runs once per model; init must come before setting the plate and calling refresh.
    LaunchedEffect(model) {
        model.init(App.component.prefs().serverId, targetCameraId)
        if (targetPlate.isNotEmpty()) {
            model.plate = targetPlate
            model.refresh()
        }
    }
    Column(Modifier.fillMaxSize()) {
        Toolbar(stringResource(R.string.nav_auto), subtitle = plateState.regexp, navigationIcon = { BackIcon() }, actions = {
            MenuItem(iconz.FilterAlt) { showFilter = !showFilter }
        })
        if (showFilter) Column(Modifier.padding(horizontal = Margin.M)) {
            // The value comes from plateState, not local state, so typed text shows only as the
            // model republishes plateSearchState.
            OutlinedTextField(plateState.regexp, { model.plate = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.search_plate)) })
            // Copies the state with showCameraSelect on, so this filter always offers the camera
            // choice whatever the model's state says.
            EventsFilterView(Modifier, state.copy(showCameraSelect = true), { model.filterInterval = it }, { model.cameraId = it })
            Button(onClick = { showFilter = false; model.refresh() }, Modifier.align(Alignment.CenterHorizontally)) {
                Text(stringResource(R.string.search_run))
            }
        }
        if (state.loading is Loading.Progress) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Fills the rest of the column; its action reruns refresh.
        SearchResults(Modifier.weight(1f), model.events, state.loading, state.appearance) { model.refresh() }
    }
}
