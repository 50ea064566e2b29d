/*
 * Switches the events area of a camera screen between a scalable grid of events and an animated
 * search panel, driven by one flag. Every model and state the two views need is given once to the
 * class, and its invoke operator is called with an AnimatedContentScope and that flag. In grid
 * mode the tile size is read from and written back to Prefs through the scalable box. In search
 * mode the panel animates each time screenState.searchType changes. Detector and alert paging
 * items are fetched from their models on each composition rather than kept as fields.
 */
package com.pelrafen.an4.ui.cameraEvents

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.alerts.AlertsModel
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.DetectorsModel
import com.pelrafen.an4.ui.detectors.EventsState
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.search.ImageSearchState
import com.pelrafen.an4.ui.search.PlateSearchState
import com.pelrafen.an4.ui.search.face.FaceModel
import com.pelrafen.an4.ui.search.plate.PlateModel
import com.pelrafen.an4.ui.search.vmda.VmdaModel
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.ScalableItemsBox
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

class CameraEventsViewAnimatedContent(
    private val prefs: Prefs,
    private val baseState: EventsState,
    private val screenState: CameraEventsState,
    private val detectorsState: EventsState,
    private val showFilterRequest: (Boolean) -> Unit,
    private val detectorsModel: DetectorsModel,
    private val onAction: (Action, AlarmEvent) -> Boolean,
    private val faceModel: FaceModel,
    private val faceState: EventsState,
    private val model: CameraEventsModel,

    private val plateModel: PlateModel,
    private val plateState: EventsState,
    private val alertsModel: AlertsModel,
    private val alertsState: EventsState,
    private val vmdaModel: VmdaModel,
    private val vmdaState: EventsState,
    private val imageSearchState: ImageSearchState,
    private val plateSearchState: PlateSearchState,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, showSearch: Boolean) {
        if (!showSearch) {
            // A lambda rather than a plain value, so the box reads the current preference each
            // time it asks; remember keyed on prefs keeps one lambda instance across
            // recompositions until prefs changes.
            val tileSizeProvider = remember(prefs) { { prefs.eventsTileSizeDp } }

            // Tile size is only persisted while the tile appearance is active
            val onTileSizeChange = remember(baseState, prefs) {
                { dp: Float ->
                    if (baseState.appearance == Appearance.TILE) {
                        // Appearance is read when the callback runs, not when it is remembered, so
                        // a later switch to TILE on the same baseState takes effect without
                        // building a new lambda.
                        prefs.eventsTileSizeDp = dp
                    }
                }
            }
            // Fills the area below a small top margin and lets the hosted grid scale, taking the
            // size through the provider and reporting changes through the callback.
            ScalableItemsBox(
                Modifier
                    .fillMaxSize()
                    .padding(top = Margin.s),
                tileSizeProvider,
                onTileSizeChange,
                Size.lx
            ) {
                // The grid gets each event source side by side (detectors, faces, plates, alerts
                // and VMDA), with screenState passed as its searchState.
                CameraEventsGrid(
                    searchState = screenState,
                    detectors = detectorsState,
                    showFilterRequest = showFilterRequest,
                    detectorsPagingItems = detectorsModel.getAsState(),
                    baseState = baseState,
                    onAction = onAction,
                    faceModel = faceModel,
                    faceItems = faceState,
                    model = model,
                    plateModel = plateModel,
                    plateItems = plateState,
                    alertsModel = alertsModel,
                    alertsItems = alertsState,
                    vmdaModel = vmdaModel,
                    vmdaItems = vmdaState,
                )
            }
        } else {
            // Because targetState is screenState.searchType, changing the search type animates the
            // old content out and the new in; padding is set on start, top and end only.
            AnimatedContent(
                targetState = screenState.searchType,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Margin.m,
                        top = Margin.m,
                        end = Margin.m,
                    )
            ) {
                // Here searchState is plateSearchState, while the grid received screenState under
                // the same parameter name; imageSearchState is passed only to this search view.
                CameraEventsSearch(
                    detectors = detectorsState,
                    detectorsPagingItems = detectorsModel.getAsState(),
                    alertsItems = alertsState,
                    alertsPagingItems = alertsModel.getAsState(),
                    vmdaModel = vmdaModel,
                    showFilterRequest = showFilterRequest,
                    model = model,
                    imageSearchState = imageSearchState,
                    faceModel = faceModel,
                    faceItems = faceState,
                    plateItems = plateState,
                    plateModel = plateModel,
                    searchState = plateSearchState,
                    vmdaItems = vmdaState,
                )
            }
        }
    }
}
