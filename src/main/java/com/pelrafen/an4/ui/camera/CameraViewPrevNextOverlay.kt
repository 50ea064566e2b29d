package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelrafen.an4.ui.camera.views.PrevNextButtons

@Composable
internal fun AnimatedVisibilityScope.CameraViewPrevNextOverlay(
    stateEdit: CameraEditState,
    model: CameraModel,
    fullscreen: MutableState<Boolean>
) {
    // Both flags hold the same value: true only outside fullscreen when editing is not activated.
    val isPrevNextVisible = !fullscreen.value && !stateEdit.isActivated
    val isPrevNextVisible2 = !fullscreen.value && !stateEdit.isActivated
    PrevNextButtons(
        isPrevNextVisible2,
        isPrevNextVisible,
        remember(model) {
            CameraViewNeighborAction(
                model = model
            )
        }
    )
}
