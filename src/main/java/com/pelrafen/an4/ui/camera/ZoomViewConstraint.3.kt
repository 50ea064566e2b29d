package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ZoomViewConstraint(
    private val albumLayout: Boolean,
    private val zoomView: ConstrainedLayoutReference,
) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            // Album layout puts it right of zoomView, out to the parent's end. Otherwise it goes
            // below zoomView, down to the parent's bottom.
            if (albumLayout) {
                centerVerticallyTo(zoomView)
                start.linkTo(zoomView.end)
                end.linkTo(parent.end)
            } else {
                centerHorizontallyTo(parent)
                top.linkTo(zoomView.bottom)
                bottom.linkTo(parent.bottom)
            }
            // Both sizes stretch to span whatever the chosen links allow.
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
    }
}
