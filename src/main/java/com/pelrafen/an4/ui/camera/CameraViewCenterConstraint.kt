/*
 * Reusable constraint block that centers the constrained element both horizontally and vertically
 * within its parent.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope

internal object CameraViewCenterConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // set constraints
            centerTo(parent)
        }
    }
}
