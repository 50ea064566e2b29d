/*
 * Links an element's start and end to the parent's edges, which centres it horizontally, and pins
 * its bottom to the parent's bottom.
 */
package com.pelrafen.an4.ui.ptz

import androidx.constraintlayout.compose.ConstrainScope

internal object JoystickFullWidthConstraints: (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom)
        }
    }
}
