/*
 * Composable that hosts an existing DewarpView inside Compose, filling the available space and
 * pushing the camera state's current dewarp image into it.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.pelrafen.an4.utils.dewarper.DewarpView

@Composable
internal fun DewarpAnimatedContent(
    scope: AnimatedVisibilityScope,
    dewarpView: DewarpView,
    stateCamera: CameraViewState,
) {
    // The factory hands back the passed-in view instead of creating one. Update runs again when
    // the state it reads changes, so a new dewarpImage reaches the view.
    AndroidView(
        factory = { dewarpView },
        modifier = Modifier
            .fillMaxSize(),
        update = { dewarpView.setImage(stateCamera.dewarpImage) }
    )
}
