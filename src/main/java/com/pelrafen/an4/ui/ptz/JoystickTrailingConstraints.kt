/*
 * Puts an element after the joystick by linking its start to the joystick container's end with a
 * Margin.m gap and its bottom to the parent's bottom.
 */
package com.pelrafen.an4.ui.ptz

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.pelrafen.utils.ui.theme.Margin

internal class JoystickTrailingConstraints(
    private val joystickContainer: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            start.linkTo(joystickContainer.end, Margin.m)
            bottom.linkTo(parent.bottom)
        }
    }
}
