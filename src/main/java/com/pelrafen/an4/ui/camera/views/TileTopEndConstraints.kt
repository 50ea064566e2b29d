/*
 * Puts an element flush in the media's top-end corner with no margin, unlike
 * TileTopStartConstraints.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class TileTopEndConstraints(private val media: ConstrainedLayoutReference) {

    fun ConstrainScope.constrain() {
        top.linkTo(media.top)
        end.linkTo(media.end)
    }

}
