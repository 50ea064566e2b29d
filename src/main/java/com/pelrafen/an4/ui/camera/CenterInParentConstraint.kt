/*
 * Constraint block that centers the constrained item on its parent, horizontally and vertically.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope

private object CenterInParentConstraint : Function1<ConstrainScope, Unit> {
    override fun invoke(scope: ConstrainScope) {
        scope.centerTo(scope.parent)
    }
}
