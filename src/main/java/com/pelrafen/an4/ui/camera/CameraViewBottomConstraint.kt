/*
 * Reusable constraint block that centers the element horizontally in its parent and anchors its
 * bottom to the parent's bottom, inset by the theme spacing.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import com.pelrafen.utils.ui.theme.Margin

internal object CameraViewBottomConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // set constraints
            centerHorizontallyTo(parent)
            bottom.linkTo(parent.bottom, margin = Margin.spacing)
        }
    }
}
