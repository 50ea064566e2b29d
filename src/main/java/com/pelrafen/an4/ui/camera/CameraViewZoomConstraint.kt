/*
 * Constraint block that centers the element horizontally in the parent and anchors its bottom to
 * zoomView's bottom, inset by the theme spacing, rather than to the parent.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.pelrafen.utils.ui.theme.Margin

internal class CameraViewZoomConstraint(
    private val zoomView: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            centerHorizontallyTo(parent)
            bottom.linkTo(zoomView.bottom, margin = Margin.spacing)
        }
    }
}
