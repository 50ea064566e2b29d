/*
 * Measures and places the joystick page's children through a constraint-layout Measurer.
 * performMeasure solves the constraint set against the incoming constraints and layout direction.
 * The size it returns becomes this layout's size, and performLayout then places the same
 * measurables inside it. Both MutableState values are read only so that Compose runs measure again
 * when either one changes.
 */
package com.pelrafen.an4.ui.ptz

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measure policy of the joystick page's constraint layout.
 */
internal class PtzJoystickMeasurePolicy(
    private val contentTracker: MutableState<Int>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureRequesterState: MutableState<Int>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Reading the states makes their changes trigger a new measurement
        contentTracker.value
        // Sizes every child from constraintSet and returns the overall width and height that the
        // layout call below uses.
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // Any write to this state schedules a new measure pass, even when the constraints are
        // unchanged.
        remeasureRequesterState.value
        return layout(layoutSize.width, layoutSize.height) {
            measurer.performLayout(
                this,
                measurables
            )
        }
    }
}
