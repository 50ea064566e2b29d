/*
 * Shows the cameras of one server on a Google map. MapModel loads the cameras that have a
 * location, marks each one online or lost, then merges live state events into the same state map,
 * and it saves the chosen tile source to prefs. CamerasMap is the shared map body: it clusters
 * items for the current zoom and reports clicks and visible items to a GeoMap.Listener, which lets
 * the multicam screen reuse it. MapView wires the two together: the model acts as listener, the
 * toolbar picks tiles, the side buttons zoom through perform, and a details panel opens the
 * selected camera.
 */
package com.pelrafen.an4.ui.maps

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.LocationOff
import androidx.compose.material.icons.rounded.RadioButtonChecked
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.multicam.views.ClusterView
import com.pelrafen.an4.ui.multicam.views.MapAction
import com.pelrafen.an4.ui.multicam.views.MapItemDetails
import com.pelrafen.an4.ui.multicam.views.MarkerView
import com.pelrafen.an4.ui.multicam.views.MarkerWithAzimut
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.map_utils.BaseClusterItem
import com.pelrafen.an4.ui.utils.map_utils.CameraClusterItem
import com.pelrafen.an4.ui.utils.map_utils.GeoMap
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Camera
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.EmptyView
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.OverflowMenuIcon
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.bumble.appyx.components.backstack.operation.push
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberUpdatedMarkerState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** The cameras of a server that have a location, their states, the chosen one (cameraId) and the map's tiles. */
class MapModel(private val clientProvider: ClientProvider, private val prefs: Prefs) : ViewModelBase<MapState>(), GeoMap.Listener {
    /**
     * Holds the running load. init cancels it first, so only one server's event stream writes into
     * state at a time; it starts as an empty Job so the first cancel has a target.
     */
    private var job: Job = Job()

    init {
        // The saved ordinal may lie outside the entries; for example an index of 7 gives null from
        // getOrNull, and the source falls back to GoogleNormal instead of throwing.
        _state.value = MapState(GeoSource.entries.getOrNull(prefs.mapSourceIndex) ?: GeoSource.GoogleNormal, showVideoOnMap = prefs.showVideoOnMap)
    }

    /** Loads the cameras of serverId with a location (online while active), then follows their states. */
    fun init(serverId: Long, cameraId: String) {
        job.cancel()
        // Progress and the chosen camera are set before the launch, so the spinner shows at once;
        // if state has no value yet, the safe call leaves it unchanged.
        _state.value = state.value?.copy(isLoading = true, cameraId = cameraId)
        job = viewModelScope.launch {
            try {
                // first() takes the client the provider offers for this server at that moment and
                // stops listening to the provider.
                val client = clientProvider[serverId].first()
                // Only cameras with a valid location are kept; an empty result sets
                // errorNoCameras, so the view shows the empty message instead of a map.
                val cameras = client.configuration().cameras().filter { it.location.valid() }
                // The starting states come from the configuration, before any events arrive: an
                // active camera is Online and any other is Lost.
                _state.value = state.value?.copy(items = cameras.map(::CameraClusterItem), isLoading = false, errorNoCameras = cameras.isEmpty(),
                    cameraStates = cameras.associate { it.id to if (it.active) OnlineState.Online else OnlineState.Lost })
                // Without a state-event stream the map keeps the states from the configuration and
                // the job ends here.
                val events = client.stateEvents() ?: return@launch
                // Camera ids in the request go through StringUtils.withHosts, so they use the form
                // that function returns rather than the ids stored in items.
                events.requestCameraStates(CameraState.Request().apply { includeCameraIds = cameras.map { StringUtils.withHosts(it.id) } })
                events.cameraStatesFlow().collect { list ->
                    val changes = list.filterIsInstance<DeviceStateEvent>().associate { it.cameraId() to it.state() }
                    // Changes are merged over the known states, and in map + map the right side
                    // wins, so cameras missing from this batch keep their earlier value.
                    _state.value = state.value?.let { it.copy(cameraStates = it.cameraStates + changes) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the job in init stops the coroutine
                // instead of being logged and shown as a failed load.
                throw e
            } catch (e: Exception) {
                Timber.w(e)
                // Any other failure ends the load and shows the no-cameras view.
                _state.value = state.value?.copy(isLoading = false, errorNoCameras = true)
            }
        }
    }

    /**
     * Selecting also clears the cluster dialog; an empty id means nothing is selected, so the
     * details panel hides.
     */
    fun select(cameraId: String) {
        _state.value = state.value?.copy(cameraId = cameraId, camerasDialog = emptyList())
    }

    fun setSource(source: GeoSource) {
        prefs.mapSourceIndex = source.ordinal
        _state.value = state.value?.copy(mapSource = source)
    }

    /**
     * A tap on an empty part of the map clears the selection.
     */
    override fun onMapClick() = select("")
    override fun onMapItemClick(cameraId: String) = select(cameraId)
    override fun onMapReady() = Unit
    /**
     * A tap on a cluster lists its cameras in a dialog rather than zooming in.
     */
    override fun onMapClusterClick(cameras: List<Camera>) {
        _state.value = state.value?.copy(camerasDialog = cameras)
    }
    override fun visibleItems(items: List<String>) = Unit
}

/** The items near each other at zoom as clusters; an item alone is a cluster of one. */
fun clusters(items: List<BaseClusterItem>, zoom: Float): Set<Cluster<BaseClusterItem>> =
    NonHierarchicalDistanceBasedAlgorithm<BaseClusterItem>().apply { addItems(items) }.getClusters(zoom)

/** Moves the map as a control asks: zoom in or out, or show all items. */
fun CameraPositionState.perform(action: MapAction, items: List<BaseClusterItem>) = when (action) {
    // move applies the update at once, with no animation.
    MapAction.ZoomIn -> move(CameraUpdateFactory.zoomIn())
    MapAction.ZoomOut -> move(CameraUpdateFactory.zoomOut())
    // ZoomAll fits a box around every item with 100 px of padding. Building bounds from an empty
    // builder throws, so an empty list leaves the map as it is.
    MapAction.ZoomAll -> if (items.isNotEmpty()) {
        move(CameraUpdateFactory.newLatLngBounds(LatLngBounds.builder().apply { items.forEach { include(it.position) } }.build(), 100))
    } else Unit
    // MyLocation and Layers leave the camera where it is.
    MapAction.MyLocation, MapAction.Layers -> Unit
}

/**
 * The cameras on a Google map: nearby ones as a cluster (their count in a ring of their states), a single one as its
 * marker turned to its angle. When the map has loaded it shows the camera focus, or all. Google Maps draws through
 * Play services: where they are absent (Robolectric) the map stays blank and reports nothing.
 */
@Composable
fun CamerasMap(
    modifier: Modifier,
    source: GeoSource,
    items: List<BaseClusterItem>,
    states: Map<String, OnlineState>,
    listener: GeoMap.Listener,
    focus: String = "",
    position: CameraPositionState = rememberCameraPositionState(),
) {
    // Reading zoom from the position state makes this recompose as the map zooms, and clusters
    // follow the new zoom.
    val zoom = position.position.zoom
    val clusters = remember(items, zoom) { clusters(items, zoom) }
    // Runs when movement starts or stops and when items change; visible ids are reported only once
    // the map is still and a projection exists.
    LaunchedEffect(position.isMoving, items) {
        val bounds = position.projection?.visibleRegion?.latLngBounds
        if (!position.isMoving && bounds != null) listener.visibleItems(items.filter { bounds.contains(it.position) }.map { it.id })
    }
    // Once the tiles have loaded, the map jumps to the focus camera at zoom 17, or fits all items
    // when focus matches no item, and then tells the listener it is ready.
    GoogleMap(
        modifier,
        cameraPositionState = position,
        properties = MapProperties(mapType = when (source) {
            GeoSource.GoogleNormal -> MapType.NORMAL
            GeoSource.GoogleSatellite -> MapType.SATELLITE
            GeoSource.GoogleHybrid -> MapType.HYBRID
            GeoSource.GoogleTerrain -> MapType.TERRAIN
        }),
        onMapClick = { listener.onMapClick() },
        onMapLoaded = {
            val item = items.firstOrNull { it.id == focus }
            if (item != null) position.move(CameraUpdateFactory.newLatLngZoom(item.position, 17f)) else position.perform(MapAction.ZoomAll, items)
            listener.onMapReady()
        },
    ) {
        // Each cluster is keyed by its position and size, so a cluster that merges or splits gets
        // fresh marker state instead of reusing another one's.
        clusters.forEach { cluster ->
            val first = cluster.items.first()
            key(cluster.position, cluster.size) {
                val marker = rememberUpdatedMarkerState(cluster.position)
                // A cluster of one is drawn as a single marker turned to its angle. Its id, angle
                // and title are the keys that redraw the marker image, and returning true consumes
                // the tap.
                if (cluster.size == 1) MarkerComposable(first.id, first.angle, state = marker, title = first.title,
                    onClick = { listener.onMapItemClick(first.id); true }) {
                    MarkerWithAzimut(angle = first.angle) { MarkerView() }
                } else MarkerComposable(cluster.items.map { it.id }, states, state = marker,
                    onClick = { listener.onMapClusterClick(cluster.items.filterIsInstance<CameraClusterItem>().map { it.camera }); true }) {
                    // ClusterView gets only the states of this cluster's own items, so the ring
                    // counts just its members.
                    ClusterView(onlineStates = states.filterKeys { id -> cluster.items.any { it.id == id } }, cluster = cluster)
                }
            }
        }
    }
}

/** The map of the cameras of serverId (cameraId first in view), with zoom controls and a choice of tiles. */
@Composable
fun MapView(serverId: Long, cameraId: String) {
    // The key joins serverId and cameraId, for example 5/ab, so each pair of server and camera
    // gets its own model from screenModel.
    val model = screenModel("$serverId/$cameraId") { MapModel(App.component.clientProvider, App.component.prefs()) }
    val state by model.state.observeAsState(MapState())
    // Keyed on the model, so init runs once per model and not on every recomposition.
    LaunchedEffect(model) { model.init(serverId, cameraId) }
    // The camera position is held here so the side buttons and CamerasMap move the same map.
    val position = rememberCameraPositionState()
    Column(Modifier.fillMaxSize()) {
        Toolbar(stringResource(R.string.map), navigationIcon = { BackIcon() }, actions = {
            OverflowMenuIcon(iconz.Layers) {
                GeoSource.entries.forEach { source ->
                    MenuItem(if (source == state.mapSource) iconz.RadioButtonChecked else iconz.RadioButtonUnchecked, source.name) {
                        // The menu closes before the source changes; the model also saves the new
                        // source to prefs.
                        hideOverflowMenu()
                        model.setSource(source)
                    }
                }
            }
        })
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // errorNoCameras replaces the whole map, both for an empty camera list and for a
            // failed load.
            if (state.errorNoCameras) EmptyView(iconz.LocationOff, text = stringResource(R.string.map_no_cameras), scope = this)
            else {
                CamerasMap(Modifier.fillMaxSize(), state.mapSource, state.items, state.cameraStates, model, cameraId, position)
                Column(Modifier.align(Alignment.CenterEnd).padding(Margin.M), Arrangement.spacedBy(Margin.M)) {
                    // Each button applies its action to the shared position; ZoomAll uses the
                    // items currently in state.
                    listOf(MapAction.ZoomIn to iconz.Add, MapAction.ZoomOut to iconz.Remove, MapAction.ZoomAll to iconz.ZoomOutMap).forEach { (action, icon) ->
                        SmallFloatingActionButton(onClick = { position.perform(action, state.items) }) { Icon(icon, contentDescription = null) }
                    }
                }
            }
        }
        // The details panel shows only when the selected id belongs to a loaded item, so an empty
        // or stale selection hides it; tapping the panel opens the camera screen.
        if (state.items.any { it.id == state.cameraId }) MapItemDetails(Modifier.heightIn(max = Size.h3), cameraId = state.cameraId) {
            App.backstack?.push(NavTarget.Camera(cameraId = state.cameraId, serverId = serverId))
        }
    }
    // Dismissing selects the current camera again, which empties camerasDialog and closes the
    // dialog without changing the selection; tapping a name selects that camera.
    if (state.camerasDialog.isNotEmpty()) Dialog1(onDismiss = { model.select(state.cameraId) }, stringResource(R.string.cameras)) {
        state.camerasDialog.forEach { camera ->
            Text(camera.name, Modifier.fillMaxWidth().clickable { model.select(camera.id) }.padding(vertical = Margin.S))
        }
    }
}
