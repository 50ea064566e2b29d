/*
 * Draws PTZ controls over a camera's video and forwards them to a PtzModel. A DisposableEffect
 * starts the model's session for the camera and stops it when the camera changes or the view
 * leaves. Arrow buttons send unit pan/tilt moves, zoom and focus buttons send -1 or +1, and a tap
 * in free-moving mode sends the tap point as a fraction of the view. The slider's value goes
 * through JoystickDragListener. Presets come from the model's state, and a new one is added
 * through a name dialog.
 */
package com.pelrafen.an4.ui.ptz

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.CenterFocusStrong
import androidx.compose.material.icons.rounded.CenterFocusWeak
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.Iconz

/** The camera's telemetry over the video (contentBounds): pan/tilt, zoom, focus, speed, free moving (a tap moves there), presets. */
@Composable
fun PtzView(cameraId: String, contentBounds: Rect) {
    // The key gives each camera its own model in the store. The factory ignores modelClass and
    // always returns the component's PtzModel, hence the unchecked cast.
    val model: PtzModel = viewModel(key = "ptz$cameraId", factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = App.component.ptzModel() as T
    })
    val state by model.state.observeAsState(PtzState())
    val freeMoving = remember { mutableStateOf(false) }
    val showPresetNameInputDialog = remember { mutableStateOf(false) }
    // Starts at 0, the middle of the slider's -1..1 range, whatever speed the model holds.
    val speed = remember { mutableFloatStateOf(0f) }
    // Recreated only when the model instance changes.
    val onSpeed = remember(model) { JoystickDragListener(model) }
    // Keyed on cameraId: switching cameras runs onDispose first, stopping the old session, and
    // then starts the new one.
    DisposableEffect(cameraId) {
        model.start(cameraId)
        onDispose { model.stop() }
    }
    @Composable
    fun Button(icon: ImageVector, label: Int, onClick: () -> Unit) =
        IconButton(onClick = onClick) { Icon(icon, contentDescription = stringResource(label)) }
    Box(Modifier.fillMaxSize()) {
        // Declared before the controls column, so it lies beneath it and the buttons still receive
        // their own taps. The pointerInput key restarts the tap handler when contentBounds
        // changes.
        if (freeMoving.value) Box(Modifier.fillMaxSize().pointerInput(contentBounds) {
            // Coordinates are divided by this box's size: a tap at (300, 150) in a 600×300 box
            // sends (0.5, 0.5).
            detectTapGestures { model.moveToPoint(it.x / size.width, it.y / size.height) }
        })
        Column(Modifier.align(Alignment.BottomCenter), horizontalAlignment = Alignment.CenterHorizontally) {
            // PresetsContent returns a composable, which is invoked right away inside the
            // scrolling row.
            Row(Modifier.horizontalScroll(rememberScrollState())) { PresetsContent(state, model, showPresetNameInputDialog)() }
            // Up sends +1 on y and down sends -1; left and right send -1 and +1 on x.
            Button(Iconz.KeyboardArrowUp, R.string.ptz_up) { model.move(0f, 1f) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(Iconz.KeyboardArrowLeft, R.string.ptz_left) { model.move(-1f, 0f) }
                // Toggles the full-size tap layer on and off.
                IconButton(onClick = { freeMoving.value = !freeMoving.value }) { FreeMovingIcon(freeMoving)() }
                Button(Iconz.KeyboardArrowRight, R.string.ptz_right) { model.move(1f, 0f) }
            }
            Button(Iconz.KeyboardArrowDown, R.string.ptz_down) { model.move(0f, -1f) }
            Row {
                Button(Iconz.Remove, R.string.ptz_zoom_out) { model.zoom(-1f) }
                Button(Iconz.Add, R.string.ptz_zoom_in) { model.zoom(1f) }
                Button(Iconz.CenterFocusWeak, R.string.ptz_focus_near) { model.focus(-1f) }
                Button(Iconz.CenterFocusStrong, R.string.ptz_focus_far) { model.focus(1f) }
            }
            // The value is also kept locally so that the thumb follows the drag.
            Slider(speed.floatValue, { speed.floatValue = it; onSpeed(it) }, Modifier.width(200.dp), valueRange = -1f..1f)
        }
    }
    if (showPresetNameInputDialog.value) {
        // Remembered inside the if, so the name starts empty every time the dialog opens.
        val name = remember { mutableStateOf("") }
        // Dismissing closes the dialog without adding a preset; OK adds one even with an empty
        // name.
        AlertDialog(
            onDismissRequest = { showPresetNameInputDialog.value = false },
            title = { Text(stringResource(R.string.add_ptz_preset)) },
            text = { TextField(name.value, { name.value = it }) },
            confirmButton = {
                TextButton({ model.addPreset(name.value); showPresetNameInputDialog.value = false }) { Text(stringResource(android.R.string.ok)) }
            },
        )
    }
}
