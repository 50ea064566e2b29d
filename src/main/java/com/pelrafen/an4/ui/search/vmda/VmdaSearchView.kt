/*
 * Holds every search input as remembered state: the camera, the figure type, the time interval,
 * and the figure itself in a VmdaModel fed by the draggable overlays. The camera list loads once,
 * and a live frame loads for each chosen camera to draw over. Running the search closes the filter
 * and shows progress. A coroutine then asks VmdaModel.search for the interval's events and sets
 * them with an Empty, Success or Error state that SearchResults displays.
 */
package com.pelrafen.an4.ui.search.vmda

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.search.SearchResults
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.currentClient
import com.pelrafen.an4.ui.utils.draggables.DraggableFrame
import com.pelrafen.an4.ui.utils.draggables.DraggableLine
import com.pelrafen.an4.ui.utils.draggables.DraggableTwoFrames
import com.pelrafen.an4.ui.utils.events.FilterDialogList
import com.pelrafen.an4.ui.utils.events.FilterTimeInterval
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.FilterInterval
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Camera
import com.pelrafen.model.SearchType
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** Motion search: a zone, a line with its directions or a transition drawn on the camera's frame gives the events that meet it. */
@Composable
fun VmdaSearchView(targetCameraId: String) {
    // Remembered for this composition, so the drawn figures for every type survive recompositions
    // and type switches.
    val vmda = remember { VmdaModel() }
    // May start empty; the run button stays disabled until a camera is chosen.
    var cameraId by remember { mutableStateOf(targetCameraId) }
    // moving is the zone chip, so the zone figure applies to every type except line and
    // transition.
    var type by remember { mutableStateOf(SearchType.moving) }
    var interval by remember { mutableStateOf(FilterInterval.default) }
    var events by remember { mutableStateOf(emptyList<AlarmEvent>()) }
    var loading by remember { mutableStateOf<Loading>(Loading.Idle) }
    var showFilter by remember { mutableStateOf(true) }
    // Loaded once; any failure leaves the list empty, and the camera picker then offers nothing.
    val cameras by produceState(emptyList<Camera>()) { value = runCatching { currentClient().configuration().cameras() }.getOrDefault(emptyList()) }
    // Keyed by cameraId, so choosing another camera reloads; only the first live image is taken,
    // and a failure leaves the box black.
    val frame by produceState<Bitmap?>(null, cameraId) {
        value = runCatching { App.component.imageLoader.getLive(App.component.prefs().serverId, cameraId).first() }.getOrNull()
    }
    val scope = rememberCoroutineScope()
    // Also the results' retry action, so a retry reruns with the current inputs.
    val search = {
        showFilter = false
        loading = Loading.Progress()
        scope.launch {
            loading = try {
                // Resolved when the search runs, not when the interval was chosen.
                val time = interval.timeInterval()
                events = vmda.search(currentClient(), cameraId, type, time.begin, time.end)
                if (events.isEmpty()) Loading.Empty else Loading.Success()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Timber.w(e)
                Loading.Error(e)
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        Toolbar(stringResource(R.string.nav_vmda), navigationIcon = { BackIcon() }, actions = {
            MenuItem(iconz.FilterAlt) { showFilter = !showFilter }
        })
        if (showFilter) Column(Modifier.padding(horizontal = Margin.M)) {
            // The frame is stretched to fill this 16:9 box, so a figure drawn on the box spans the
            // whole frame.
            Box(Modifier.fillMaxWidth().aspectRatio(16 / 9f).background(Color.Black)) {
                frame?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds) }
                // Keying by type rebuilds the overlay on each switch and drops the previous
                // overlay's own state; VmdaModel keeps what it was given.
                key(type) {
                    when (type) {
                        SearchType.line -> DraggableLine(vmda::setLine, vmda::setLineDirections)
                        SearchType.transition -> DraggableTwoFrames(vmda::setTransition)
                        else -> DraggableFrame(vmda::setZone)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(Margin.S)) {
                listOf(SearchType.moving to R.string.vmda_zone, SearchType.line to R.string.vmda_line, SearchType.transition to R.string.vmda_transition)
                    .forEach { (t, name) -> FilterChip(type == t, { type = t }, { Text(stringResource(name)) }) }
            }
            FilterTimeInterval(interval, { interval = it }, { interval = interval.prev() }, { interval = interval.next() })
            // Shows the camera's name, or its raw id when the camera is not in the list.
            FilterDialogList(iconz.Videocam, R.string.cameras, cameras.firstOrNull { it.id == cameraId }?.name ?: cameraId, cameras.map { it.name }) {
                // The index maps back into cameras because the choices are cameras.map in the same
                // order.
                cameraId = cameras[it].id
            }
            Button(onClick = { search() }, Modifier.align(Alignment.CenterHorizontally), enabled = cameraId.isNotEmpty()) {
                Text(stringResource(R.string.search_run))
            }
        }
        if (loading is Loading.Progress) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Events always show as a list here.
        SearchResults(Modifier.weight(1f), events, loading, Appearance.LIST) { search() }
    }
}
