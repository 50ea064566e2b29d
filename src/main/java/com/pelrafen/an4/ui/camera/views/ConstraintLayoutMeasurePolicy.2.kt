package com.pelrafen.an4.ui.camera.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Measurer
import unnamed.IntrinsicMeasureHelper

/**
 * The constraint set is fixed per instance; measuring against another set needs a new policy.
 */
class ConstraintLayoutMeasurePolicy(
    private val contentTracker: MutableState<*>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSet,
    private val optimizationLevel: Int
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Reading the state inside measure subscribes this pass to it, so any change to
        // contentTracker forces a remeasure.
        contentTracker.value

        // Inside with(measurer) `this` is the measurer, so the measure scope is kept to call
        // layout on it.
        val measureScope = this

        with(measurer) {
            performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                optimizationLevel
            ).let {
                return measureScope.layout(it.width, it.height) {
                    with(measurer) {
                        // Placement relies on the results of the performMeasure call above on the
                        // same measurer.
                        performLayout(measurables)
                    }
                }
            }
        }
    }

    /**
     * Intrinsic queries pass this policy to IntrinsicMeasureHelper rather than measuring children
     * here.
     */
    override fun IntrinsicMeasureScope.minIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ) =
        IntrinsicMeasureHelper.minIntrinsicWidth(
            this@ConstraintLayoutMeasurePolicy,
            this,
            measurables,
            height
        )

    override fun IntrinsicMeasureScope.maxIntrinsicWidth(
        measurables: List<IntrinsicMeasurable>,
        height: Int
    ) =
        IntrinsicMeasureHelper.maxIntrinsicWidth(
            this@ConstraintLayoutMeasurePolicy,
            this,
            measurables,
            height
        )

    override fun IntrinsicMeasureScope.minIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ) =
        IntrinsicMeasureHelper.minIntrinsicHeight(
            this@ConstraintLayoutMeasurePolicy,
            this,
            measurables,
            width
        )

    override fun IntrinsicMeasureScope.maxIntrinsicHeight(
        measurables: List<IntrinsicMeasurable>,
        width: Int
    ) =
        IntrinsicMeasureHelper.maxIntrinsicHeight(
            this@ConstraintLayoutMeasurePolicy,
            this,
            measurables,
            width
        )
}
