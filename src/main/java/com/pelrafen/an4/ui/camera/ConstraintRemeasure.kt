/*
 * Forces another constraint layout pass. Flipping the boolean invalidates any measure that reads
 * it, and setKnownDirty marks the constraint set as changed.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

class ConstraintRemeasure(
    private val remeasureRequesterState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {

    override fun invoke() {
        val toggled = !remeasureRequesterState.value
        remeasureRequesterState.value = toggled
        constraintSet.setKnownDirty(true)
    }
}
