/*
 * Places a caption centered across the parent's width and, vertically, between the media's bottom
 * edge and the parent's bottom.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class TileCaptionConstraints(private val media: ConstrainedLayoutReference) {

    fun ConstrainScope.constrain() {
        centerHorizontallyTo(parent)
        top.linkTo(media.bottom)
        bottom.linkTo(parent.bottom)
    }

}
