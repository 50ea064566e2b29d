/*
 * Draws a server's detector events, or one camera's, with a toolbar for sorting and appearance and
 * a bottom sheet of filters. The DetectorsModel comes from App.component through a ViewModel
 * factory keyed by server and camera; it is initialised once per composition and told of lifecycle
 * start and stop. Filter choices are written into the model's properties. Once the state reports
 * changes, an apply button refreshes the list and hides the sheet. The list itself is drawn by
 * DetectorsViewContent inside the sheet layout.
 */
package com.pelrafen.an4.ui.detectors

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ModalBottomSheetLayout
import com.pelrafen.an4.ui.utils.events.EventsAppearanceMenu
import com.pelrafen.an4.ui.utils.events.EventsFilterView
import com.pelrafen.an4.ui.utils.events.FilterDialogList
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Size

/** The detector events of a server, or of one of its cameras: filters, sorting, paging and the count of new ones. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetectorsView(serverId: Long, cameraId: String) {
    // Remembered, so the prefs are fetched once per composition rather than on every
    // recomposition.
    val prefs = remember { App.component.prefs() }
    val context = LocalContext.current
    // The key "events<serverId>/<cameraId>" keeps the models of different servers and cameras
    // apart in the same ViewModelStore; the factory only hands back
    // App.component.detectorsModel().
    val model = viewModel(
        key = "events$serverId/$cameraId",
        modelClass = DetectorsModel::class.java,
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory returns a DetectorsModel for whatever
            // class is asked; only DetectorsModel is asked here.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.detectorsModel() as T
        }
    )
    // Before the first value a default EventsState is drawn.
    val state = model.state.observeAsState(EventsState()).value
    // Kept updated, so the effect below reads the current owner when it runs, not one captured at
    // an earlier composition.
    val lifecycleOwner by rememberUpdatedState(LocalLifecycleOwner.current)
    // Keyed on Unit, so init and the observer run once when the view enters the composition and
    // are undone when it leaves; a change of serverId or cameraId while composed does not call
    // init again.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.onLifecycleStart()
            // Only start and stop reach the model; other lifecycle events are ignored.
            if (event == Lifecycle.Event.ON_STOP) model.onLifecycleStop()
        }
        // init runs before the observer is added: adding an observer to a lifecycle that is
        // already started replays ON_START at once, so onLifecycleStart always meets an
        // initialised model.
        model.init(serverId, cameraId, AxxonNextEventSmartType(context))
        val lifecycle = lifecycleOwner.lifecycle
        lifecycle.addObserver(observer)
        // Removing the observer on leaving stops start and stop calls from reaching the model
        // after the view is gone.
        onDispose { lifecycle.removeObserver(observer) }
    }
    val coroutineScope = rememberCoroutineScope()
    // true opens the sheet fully, without the partly expanded stop.
    val sheetState = rememberModalBottomSheetState(true)
    // The localised "all" label heads each filter list and stands for an empty filter.
    val all = stringResource(R.string.all)
    // The sort button shows only when sorting is available and flips between DSC and ASC. The
    // filter button shows only in list mode while the sheet is hidden.
    Scaffold(
        topBar = {
            Toolbar(stringResource(R.string.events), subtitle = stringResource(state.currentIntervalName), actions = {
                if (state.sortingAvailable) IconButton(onClick = {
                    model.sortDirection = if (state.sortDirection == SortDirection.DSC) SortDirection.ASC else SortDirection.DSC
                }) {
                    // A down arrow for DSC and an up arrow for ASC, so the icon shows the current
                    // order.
                    Icon(if (state.sortDirection == SortDirection.DSC) iconz.ArrowDownward else iconz.ArrowUpward, stringResource(R.string.sort_direction))
                }
                EventsAppearanceMenu(state.appearance, state.cropImages, { model.appearance = it }, { model.setCropImages(it) })
            })
        },
        floatingActionButton = {
            AnimatedVisibility(!sheetState.isVisible && state.isFilterAvailable) { DetectorsViewFabContent(coroutineScope, sheetState) }
        },
    ) { paddingValues ->
        ModalBottomSheetLayout(sheetState, sheetContent = {
            val modifier = Modifier.widthIn(max = Size.h3).align(Alignment.CenterHorizontally)
            EventsFilterView(modifier, state, { model.filterInterval = it }, { model.cameraId = it })
            FilterDialogList(iconz.Category, R.string.event_type, state.filteredEventType.ifEmpty { all }, listOf(all) + state.eventTypes.map { it.second }) {
                // Entry 0 is "all" and clears the type with -1; any other entry is shifted by one
                // into eventTypes, so entry 2 takes eventTypes[1].first.
                model.eventTypeId = if (it == 0) -1 else state.eventTypes[it - 1].first
            }
            if (state.detectors.isNotEmpty()) FilterDialogList(iconz.Sensors, R.string.detector, state.filteredDetector.ifEmpty { all }, listOf(all) + state.detectors.map { it.second }) {
                // The detector list appears only when there are detectors; "all" clears the filter
                // with null, and entry k takes detectors[k - 1].first.
                model.detectorId = if (it == 0) null else state.detectors[it - 1].first
            }
            AnimatedVisibility(state.hasChanges, Modifier.align(Alignment.CenterHorizontally)) {
                // Shown only while the filters have changes; the tap reloads with the new filters
                // and then hides the sheet.
                Button(onClick = { model.refresh(); DetectorsSheetHider(coroutineScope, sheetState)() }) { Text(stringResource(R.string.apply_settings)) }
            }
        }) { DetectorsViewContent(model, paddingValues, prefs, state, coroutineScope, sheetState)() }
    }
}
