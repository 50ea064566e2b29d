/*
 * Constraint lambda that anchors a ConstraintLayout child's top to the toolbar's bottom and
 * centers the child horizontally in its parent.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ToolbarTopConstraintAlt(private val toolbar: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            top.linkTo(toolbar.bottom)
            centerHorizontallyTo(parent)
        }
    }
}
