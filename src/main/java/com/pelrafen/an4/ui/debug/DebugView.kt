/*
 * Debug screens built with Jetpack Compose, with DebugView as the entry point that only shows
 * DebugViewSingle. DebugViewSingle gets a DebugModel from the app component through a ViewModel
 * factory and observes its LiveData state. It starts the model when the screen enters composition
 * and disposes it when the screen leaves. Its buttons call the model's play and stop methods and
 * toggle the camera data panel. DebugViewMulti, Lifecycle, TestDialogs and TestInsets are separate
 * private test layouts: a grid of player tiles, a lifecycle event hook, a dialog toggle and a list
 * inside a Scaffold.
 */
package com.pelrafen.an4.ui.debug

import android.annotation.SuppressLint
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.App
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.video.VideoView
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.verticalScrollbar
import timber.log.Timber

/**
 * Whatever calls this screen always gets the single-player view.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@OptIn(UnstableApi::class)
@Composable
fun DebugView() {
    DebugViewSingle()
}

@Composable
private fun DebugViewMulti() {
    // Layout with a play/stop button over a two-column grid, where every tile reacts to one shared
    // play flag.
    val context = LocalContext.current
    val state = rememberLazyGridState()
    var play by remember { mutableStateOf(false) }

    val list = emptyList<Int>()

    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        LazyVerticalGrid(
            columns = GridCells.Fixed(count = 2),
            modifier = Modifier
                .fillMaxSize()
                .verticalScrollbar(state, 2),
            state = state,
            contentPadding = PaddingValues(Margin.s),
            verticalArrangement = Arrangement.spacedBy(Margin.s),
            horizontalArrangement = Arrangement.spacedBy(Margin.s),
        ) {
            // Keys are list indices, so a tile keeps its remembered state for as long as its
            // position stays the same.
            itemsIndexed(list, key = { index, _ -> index }) { _, item ->
                var status by remember { mutableStateOf("") }
                var info by remember { mutableStateOf<PlayerBase.Info?>(null) }
                var videoView by remember { mutableStateOf<VideoView?>(null) }

                // Runs again each time play flips: status follows the flag, and stopping clears
                // info and videoView so the tile falls back to showing status text.
                LaunchedEffect(play) {
                    status = if (play) "play" else "stop"
                    if (!play) {
                        info = null
                        videoView = null
                    }
                }

                // The 1.77 ratio gives each tile a roughly 16:9 box, and clipToBounds keeps
                // content inside that box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.77f / 1f)
                        .clipToBounds(),
                    contentAlignment = Alignment.Center
                ) {
                    // Info replaces status only while a videoView is set, and only when info is
                    // not null.
                    Text(if (videoView == null) "$item: $status" else "$item: ${info ?: status}")
                }
            }
        }

        // One toggle for the whole grid; each press restarts every tile's LaunchedEffect.
        Button(
            onClick = { play = play.not() },
            modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            Text(if (play) "stop" else "play")
        }
    }
}

@OptIn(UnstableApi::class)
@Composable
private fun DebugViewSingle() {
    // viewModel() keeps the instance in the current ViewModelStore, so the factory is asked only
    // on first creation for that owner, and the same DebugModel survives recomposition and
    // configuration changes.
    val model = viewModel<DebugModel>(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The cast is unchecked because the factory ignores modelClass and always returns
                // a DebugModel.
                @Suppress("UNCHECKED_CAST")
                return App.component.debugModel() as T
            }
        }
    )

    // DebugState() is the fallback shown until the LiveData emits its first value.
    val state = model.state.observeAsState(DebugState()).value

    val visible = remember { mutableStateOf(true) }

    // The Unit key makes start run once, when this composable enters composition, and dispose run
    // once, when it leaves, so each start is paired with one dispose.
    DisposableEffect(Unit) {
        model.start()
        onDispose {
            model.dispose()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(Margin.s),
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows the raw loading value from the current state.
        Text("Status: ${state.loading}")

        Row(
            horizontalArrangement = Arrangement.spacedBy(Margin.s),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    model.playLive()
                },
                content = {
                    Text(">")
                }
            )

            Button(
                onClick = {
                    model.stop()
                },
                content = {
                    Text("||")
                }
            )

            Button(
                onClick = {
                    visible.value = visible.value.not()
                },
                content = {
                    Text("Show/Hide data")
                }
            )
        }

        // The info panel is composed only after the state has a non-empty camera id, and the
        // visibility toggle fades it in or out only inside that condition.
        if (state.cameraId.isNotEmpty()) {
            AnimatedVisibility(
                visible = visible.value,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                CameraInfo(state)
            }
        }
    }
}

@Composable
private fun Lifecycle(onEvent: (Lifecycle.Event) -> Unit) {
    // rememberUpdatedState keeps the latest lifecycle owner readable from inside the long-lived
    // effect below.
    val owner = rememberUpdatedState(newValue = LocalLifecycleOwner.current)

    // The observer is added once and removed when this composable leaves composition, so it does
    // not outlive the screen.
    DisposableEffect(Unit) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            Timber.d("lifycycle event: ${event.name}")
            // A newly added LifecycleEventObserver is sent the events that lead up to the owner's
            // current state, so onEvent can fire right after registration.
            onEvent(event)
        }
        owner.value.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            owner.value.lifecycle.removeObserver(lifecycleObserver)
        }
    }
}

@kotlin.OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TestDialogs() {
    // Zero means no dialog is shown; any other value is shown in the dialog text. The button sets
    // it to 1, and both dismiss and OK reset it to 0.
    var dialog by remember { mutableIntStateOf(0) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Test Dialogs") }) },
        content = { padding ->
            Column(modifier = Modifier.padding(padding)) {
                Button(onClick = { dialog = 1 }) {
                    Text("Show dialog")
                }
            }
            if (dialog != 0) {
                AlertDialog(
                    onDismissRequest = { dialog = 0 },
                    confirmButton = {
                        Button(onClick = { dialog = 0 }) {
                            Text("OK")
                        }
                    },
                    text = { Text("Dialog $dialog") }
                )
            }
        }
    )
}

@kotlin.OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TestInsets() {
    // Applying the Scaffold's content padding to the Surface keeps the list from drawing under the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = "ContentWithFabExample") },
                colors = TopAppBarDefaults.topAppBarColors()
            )
        },
        content = {
            Surface(Modifier.padding(it)) {
                LazyColumn {
                    itemsIndexed(listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "10")) { index, text ->
                        Text(
                            text = "Item $text",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp)
                        )
                        // With ten items, index 9 is the last one, so a divider is drawn only
                        // between items and not after the final one.
                        if (index != 9)
                            Divider(color = Color.Magenta, thickness = 1.dp)
                    }
                }
            }
        }
    )
}
