package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.pelrafen.utils.ui.theme.Margin

internal class ZoomViewConstraint(
    private val zoomView: ConstrainedLayoutReference,
    private val toolbar: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraintLayoutScope: ConstrainScope) {
        with(constraintLayoutScope) {
            // Sits Margin.M inside the zoom view's start edge and Margin.M below the toolbar.
            start.linkTo(zoomView.start, Margin.M)
            top.linkTo(toolbar.bottom, Margin.M)
        }
    }
}
