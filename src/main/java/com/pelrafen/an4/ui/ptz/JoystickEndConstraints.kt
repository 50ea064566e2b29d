/*
 * Places an element just before the joystick by linking its end to the joystick container's start
 * and its bottom to the parent's bottom.
 */
package com.pelrafen.an4.ui.ptz

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class JoystickEndConstraints(
    private val joystickContainer: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            end.linkTo(joystickContainer.start)
            bottom.linkTo(parent.bottom)
        }
    }
}
