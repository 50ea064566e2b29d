/*
 * Puts an element in the media's top-start corner, inset by Margin.T from both the top and the
 * start edges.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import com.pelrafen.utils.ui.theme.Margin

internal class TileTopStartConstraints(private val media: ConstrainedLayoutReference) {

    fun ConstrainScope.constrain() {
        top.linkTo(media.top, margin = Margin.T)
        start.linkTo(media.start, margin = Margin.T)
    }

}
