/*
 * Centers an element on the media reference along both axes, with no margin.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class TileCenterConstraints(private val media: ConstrainedLayoutReference) {

    fun ConstrainScope.constrain() {
        centerTo(media)
    }

}
