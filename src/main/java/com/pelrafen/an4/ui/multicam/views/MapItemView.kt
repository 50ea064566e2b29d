/*
 * Shows one camera's dewarped frame as a small round map marker with a white border, and a spinner
 * while it loads. A CameraModel is fetched per camera and started paused with dewarping on. A
 * lifecycle observer then drives the stream from the host screen's resume and pause events. When
 * the item leaves composition, or its model changes, playback stops and the observer is detached.
 */
package com.pelrafen.an4.ui.multicam.views

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pelrafen.an4.App
import com.pelrafen.an4.ui.camera.CameraModel
import com.pelrafen.an4.ui.camera.CameraViewState
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.theme.Size

import timber.log.Timber

/**
 * The view model key joins id and address with no separator, so id 7 with address "cam" gives key
 * "7cam".
 */
@Composable
fun MapItemView(
    modifier: Modifier = Modifier,
    id: Long = -1,
    address: String = "",
    state: OnlineState?
) {

    // The model is created through the app's dagger component and keyed per camera
    val model: CameraModel = viewModel(
        CameraModel::class.java,
        key = id.toString() + address,
        factory = object : ViewModelProvider.Factory {
            // The factory runs only when no model exists yet for the key, and always returns a
            // dagger-built CameraModel whatever class is asked for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                App.component.cameraViewModel() as T
        }
    )
    // Until the LiveData emits, a default CameraViewState supplies the image and loading fields
    // for the first frame.
    val cameraState = model.state.observeAsState(CameraViewState()).value
    val owner = LocalLifecycleOwner.current
    // Keyed on the model (id and address): a new one first disposes the old effect, stopping
    // playback, and then starts again.
    DisposableEffect(model) {
        Timber.d("init: $address")
        // The stream starts in Pause state, and later starts and stops come from the lifecycle
        // observer below.
        model.start(
            address = address,
            streamType = Player.State.Pause,
            isDewarpEnabled = true,
        )

        // Mapped to resume and pause rather than start and stop, so the stream also stops when the
        // screen is visible but not focused.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> model.onLifecycleStart()
                Lifecycle.Event.ON_PAUSE -> model.onLifecycleStop()
                else -> {}
            }
        }
        // Adding an observer to a lifecycle that is already resumed replays ON_RESUME at once, so
        // an item that appears on a live screen starts immediately.
        owner.lifecycle.addObserver(observer)
        // Runs the same stop as ON_PAUSE even if the host is still resumed, then detaches the
        // observer so it cannot restart a disposed item.
        onDispose {
            model.stopPlayback()
            model.onLifecycleStop()
            owner.lifecycle.removeObserver(observer)
        }
    }

    // Size.M comes before the caller's modifier, and the first size constraint wins, so a caller
    // cannot enlarge the marker.
    Surface(
        modifier = Modifier.size(Size.M).then(modifier),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, Color.White),
    ) {
        // aspectRatio keeps the bitmap square inside the circle, and Crop fills it without
        // letterboxing.
        Image(
            modifier = Modifier
                .fillMaxSize()
                .aspectRatio(1f),
            bitmap = cameraState.dewarpImage.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop
        )

        // Drawn over the image inside the Surface only while loading is in progress.
        if (cameraState.loading is Loading.Progress) CircularProgressIndicator()
    }
}
