/*
 * Hosts the multicam screen. It takes the shared model for the current server from the activity,
 * starts it and forwards the host lifecycle's start and stop events to it. In map mode it first
 * fills the visible list with every camera that has a location, and the map then narrows it. The
 * screen itself is the toolbar above the tiles.
 */
package com.pelrafen.an4.ui.multicam

import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.multicam.views.MulticamTiles
import com.pelrafen.an4.ui.multicam.views.toolbarContent

/** The current server's model in the activity's store, keyed by server as CameraView keys it, so that the camera screen reads the same list. */
@Composable
fun multicamModel(): MulticamModel = viewModel(
    LocalContext.current as ComponentActivity,
    key = App.component.prefs().serverId.toString(),
    factory = object : ViewModelProvider.Factory {
        // The cast is unchecked because the factory returns the app's multicam model whatever
        // class is asked for; here it is only ever asked for MulticamModel.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.multicamViewModel() as T
    }
)

/** The cameras of the current server as a grid of tiles, under the toolbar. */
@Composable
fun MulticamView() {
    val model = multicamModel()
    val state by model.state.observeAsState(MulticamState())
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the model: start runs once per model, and on dispose the observer is removed and
    // onLifecycleStop runs, so leaving the screen while it is started still stops the model.
    DisposableEffect(model) {
        model.start()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.onLifecycleStart()
            if (event == Lifecycle.Event.ON_STOP) model.onLifecycleStop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            model.onLifecycleStop()
        }
    }
    // The map mode starts with every camera that has a location; the map then reports the ones in its view.
    if (state.viewMode == ViewMode.GEOMAP) {
        // Keyed on a copy of the list, so the effect reruns when the cameras change and not on
        // every recomposition.
        LaunchedEffect(model.cameraItems.toList()) {
            model.visibleItems(model.cameraItems.filter { it.location.valid() }.map { it.cameraId })
        }
    }

    Column(Modifier.fillMaxSize()) {
        toolbarContent(model, state)
        MulticamTiles(Modifier.weight(1f), model)
    }
}

@Composable
fun ButtonViewModeContent(icon: ImageVector, @StringRes label: Int) {
    Icon(icon, contentDescription = null)
    Text(stringResource(label))
}
