/*
 * Needs no media reference, so it is an object: it pins an element to the parent's top, centered
 * between the start and end edges.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope

internal object TileTopConstraints {

    fun ConstrainScope.constrain() {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }

}
