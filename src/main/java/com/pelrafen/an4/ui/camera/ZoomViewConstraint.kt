/*
 * Constraint lambdas that position elements relative to the zoom view, either overlaid on it or
 * filling the space beside it. Each object captures only references and a layout flag when it is
 * built, and applies them when the layout invokes it with a ConstrainScope.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import com.pelrafen.utils.ui.theme.Margin

internal class ZoomViewConstraint(
    private val zoomView: ConstrainedLayoutReference,
    private val toolbar: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraintLayoutScope: ConstrainScope) {
        with(constraintLayoutScope) {
            // Both links use the M margin, so the element sits inset from the zoom view's start
            // edge and below the toolbar instead of touching them.
            start.linkTo(zoomView.start, Margin.M)
            top.linkTo(toolbar.bottom, Margin.M)
        }
    }
}

internal class ZoomViewBottomConstraint(
    private val zoomView: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        // Centering on the zoom view combined with a fillToConstraints width makes the element
        // exactly as wide as the zoom view, pinned to its bottom edge.
        scope.centerHorizontallyTo(zoomView)
        scope.bottom.linkTo(zoomView.bottom)
        scope.width = Dimension.fillToConstraints
    }
}

internal class ZoomViewSideConstraint(
    private val albumLayout: Boolean,
    private val zoomView: ConstrainedLayoutReference,
) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            // In album layout the element fills the area to the right of the zoom view and matches
            // its height. Otherwise it fills the space below the zoom view down to the parent
            // bottom, across the full parent width.
            if (albumLayout) {
                centerVerticallyTo(zoomView)
                start.linkTo(zoomView.end)
                end.linkTo(parent.end)
            } else {
                centerHorizontallyTo(parent)
                top.linkTo(zoomView.bottom)
                bottom.linkTo(parent.bottom)
            }
            // Both dimensions stretch to their links, so the element takes the whole leftover
            // region instead of wrapping its content.
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
    }
}

class ZoomViewCenterConstraint(
    private val zoomView: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    /**
     * Centers the element on the zoom view in both axes and leaves its size unconstrained.
     */
    override fun invoke(constrainScope: ConstrainScope) {
        constrainScope
            .apply {
                centerTo(zoomView)
            }
    }
}
