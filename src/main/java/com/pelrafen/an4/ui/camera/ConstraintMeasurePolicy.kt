/*
 * Measure policy for a constraint layout. measurer.performMeasure solves the constraint set
 * against the incoming constraints and children at the given optimization level, and the returned
 * size becomes this layout's size. Placement is then delegated to ConstraintPlacement with the
 * same measurer, so it relies on this measure having run first.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

class ConstraintMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // This value is read but not used. The read makes measurement depend on contentTracker, so
        // changing that state invalidates this pass.
        contentTracker.value
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel,
        )
        // Read so that toggling the state triggers a remeasure
        remeasureRequesterState.value
        return layout(layoutSize.width, layoutSize.height) {
            ConstraintPlacement(measurer, measurables).invoke(this)
        }
    }
}
