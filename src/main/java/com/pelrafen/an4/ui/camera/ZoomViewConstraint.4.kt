package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Centers the constrained element on zoomView on both axes.
 */
class ZoomViewConstraint(
    private val zoomView: ConstrainedLayoutReference,
) : ConstrainScope.() -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope
            .apply {
                centerTo(zoomView)
            }
    }
}
