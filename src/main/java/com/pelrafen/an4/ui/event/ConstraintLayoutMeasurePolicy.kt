/*
 * Measures and places the layout's children with a Measurer driven by an inline constraint set.
 * Measurement reads both contentTracker and remeasureRequesterState, so a write by the content or
 * by RemeasureRequester runs it again. The size that performMeasure returns becomes the layout
 * size.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

private class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // read so that a content recomposition triggers a remeasure
        contentTracker.value
        // Uses the incoming constraints, the layout direction and the optimization level to
        // compute the layout's width and height.
        val layoutSize = with(measurer) {
            performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                optimizationLevel
            )
        }

        // read so that RemeasureRequester can force a remeasure
        remeasureRequesterState.value
        // performLayout runs in the placement block, after performMeasure has measured the same
        // measurables.
        return layout(layoutSize.width, layoutSize.height) {
            with(measurer) {
                performLayout(measurables)
            }
        }
    }
}
