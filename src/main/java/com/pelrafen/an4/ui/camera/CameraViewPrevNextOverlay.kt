/*
 * Shows PrevNextButtons with a neighbor-camera callback that is remembered per model instance, so
 * recompositions reuse it. Visibility is recomputed on every composition from the fullscreen and
 * edit states.
 */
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
    // True only outside fullscreen when editing is not activated.
    val isPrevNextVisible = !fullscreen.value && !stateEdit.isActivated
    // The same flag feeds both leading parameters, so they always change together.
    PrevNextButtons(
        isPrevNextVisible,
        isPrevNextVisible,
        remember(model) {
            CameraViewNeighborAction(
                model = model
            )
        }
    )
}
