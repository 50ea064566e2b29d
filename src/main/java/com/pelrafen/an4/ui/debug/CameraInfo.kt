/*
 * Draws the debug state of the played camera: its name and id, the frame count with the player's
 * last info, and the last frame stretched to full width.
 */
package com.pelrafen.an4.ui.debug

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap

/** The played camera's data and its last frame. */
@Composable
fun CameraInfo(state: DebugState) = Column {
    Text("${state.cameraName} (${state.cameraId})")
    Text("Frames: ${state.frames} ${state.info}")
    // Before the first frame arrives no image is drawn.
    state.frame?.let { Image(it.asImageBitmap(), contentDescription = state.cameraName, modifier = Modifier.fillMaxWidth()) }
}
