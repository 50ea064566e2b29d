/*
 * Constraint lambda for Compose ConstraintLayout that centers the constrained element on the zoom
 * view reference, both horizontally and vertically.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class CenteredOnZoomView(
    private val zoomView: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraintLayoutScope: ConstrainScope) {
        with(constraintLayoutScope) {
            centerTo(zoomView)
        }
    }
}
