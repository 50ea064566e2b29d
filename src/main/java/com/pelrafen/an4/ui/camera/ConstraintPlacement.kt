/*
 * Placement block that asks the Measurer to position the children using the results of its
 * preceding performMeasure. ConstraintMeasurePolicy creates a fresh one for each layout pass.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

class ConstraintPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : Placeable.PlacementScope.() -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        placementScope.apply {
            measurer.performLayout(
                this,
                measurables,
            )
        }
    }
}
