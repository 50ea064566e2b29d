package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Element spans the zoom view's full width and shares its bottom edge.
 */
private class ZoomViewConstraint(
    private val zoomView: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.centerHorizontallyTo(zoomView)
        scope.bottom.linkTo(zoomView.bottom)
        // Fills between the horizontal links, so the width matches zoomView exactly.
        scope.width = Dimension.fillToConstraints
    }
}
