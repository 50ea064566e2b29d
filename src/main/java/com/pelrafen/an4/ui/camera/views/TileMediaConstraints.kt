/*
 * Pins an element to the media's bottom, start and end edges, each inset by Margin.T. It has no
 * top constraint, so its own content sets its height.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.pelrafen.utils.ui.theme.Margin

internal class TileMediaConstraints(private val media: ConstrainedLayoutReference) {

    fun ConstrainScope.constrain() {
        bottom.linkTo(media.bottom, Margin.T)
        start.linkTo(media.start, margin = Margin.T)
        end.linkTo(media.end, margin = Margin.T)
    }

}
