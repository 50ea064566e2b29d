/*
 * Supplies measure policies that hand measuring and placement to a Measurer: performMeasure
 * computes the layout size from the incoming constraints, then the placement block calls
 * performLayout. Both policies read the content tracker during measure, so writes from the content
 * trigger a remeasure, and the first also reads a remeasure flag. The second answers intrinsic
 * size queries through IntrinsicMeasureHelper, passing itself along.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.constraintlayout.compose.ConstraintSet
import unnamed.IntrinsicMeasureHelper

private data class ConstraintLayoutMeasurePolicy(
    val contentTracker: MutableState<Unit>,
    val measurer: Measurer,
    val constraintSet: ConstraintSetForInlineDsl,
    val optimizationLevel: Int,
    val remeasureRequesterState: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read only to subscribe: a write from the layout content invalidates this measure.
        contentTracker.value
        val layoutSize: IntSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // ConstraintLayoutRemeasure flips this flag, forcing a new measure even when constraints
        // and content are unchanged.
        remeasureRequesterState.value // read to subscribe
        // performLayout must run after performMeasure in the same pass, inside the placement
        // block, with that block's placement scope.
        return layout(layoutSize.width, layoutSize.height) {
            measurer.performLayout(this, measurables)
        }
    }
}

class ConstraintLayoutIntrinsicsMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSet,
    private val optimizationLevel: Int
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        contentTracker.value

        // Kept explicitly because inside with(measurer) the innermost receiver is the measurer,
        // and layout must be called on the measure scope.
        val measureScope = this

        with(measurer) {
            performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                optimizationLevel
            ).let {
                // Returns from measure out of the inline let, with the size that performMeasure
                // computed.
                return measureScope.layout(it.width, it.height) {
                    with(measurer) {
                        performLayout(measurables)
                    }
                }
            }
        }
    }

    /**
     * Each intrinsic query passes this policy, the intrinsic scope, the children and the fixed
     * other dimension to the helper.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ) =
        IntrinsicMeasureHelper.minIntrinsicWidth(
            this@ConstraintLayoutIntrinsicsMeasurePolicy,
            this,
            measurables,
            height
        )

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ) =
        IntrinsicMeasureHelper.maxIntrinsicWidth(
            this@ConstraintLayoutIntrinsicsMeasurePolicy,
            this,
            measurables,
            height
        )

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ) =
        IntrinsicMeasureHelper.minIntrinsicHeight(
            this@ConstraintLayoutIntrinsicsMeasurePolicy,
            this,
            measurables,
            width
        )

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ) =
        IntrinsicMeasureHelper.maxIntrinsicHeight(
            this@ConstraintLayoutIntrinsicsMeasurePolicy,
            this,
            measurables,
            width
        )
}
