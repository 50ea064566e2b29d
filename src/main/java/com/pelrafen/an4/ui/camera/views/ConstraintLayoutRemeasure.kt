/*
 * Forces a new layout pass on demand: flipping the boolean invalidates the measure policy that
 * reads it, and the inline constraint set is marked dirty.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

private class ConstraintLayoutRemeasure(
    val remeasureRequesterState: MutableState<Boolean>,
    val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {

    override fun invoke() {
        remeasureRequesterState.value = !remeasureRequesterState.value
        constraintSet.knownDirty = true
    }
}
