/*
 * Draws the stream info text in the small body style with an outline, inside a Box that takes the
 * caller's modifier. An empty text leaves the Box empty.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.utils.ui.OutlinedText

/** The stream's info (title, resolution, frame time) over the video; the model fills it only when prefs.showFps. */
@Composable
fun FpsView(modifier: Modifier = Modifier, text: String) = Box(modifier) {
    if (text.isNotEmpty()) OutlinedText(text = text, style = MaterialTheme.typography.bodySmall)
}
