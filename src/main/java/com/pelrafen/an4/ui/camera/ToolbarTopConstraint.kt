/*
 * Constraint lambda for a ConstraintLayout child: puts its top at the given toolbar's bottom edge
 * and centers it horizontally within the parent.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ToolbarTopConstraint(private val toolbar: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(toolbar.bottom)
            centerHorizontallyTo(parent)
        }
    }
}
