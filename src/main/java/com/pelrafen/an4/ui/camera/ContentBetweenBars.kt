/*
 * Constraint lambda that places an element in the vertical band between the toolbar's bottom and
 * the timeline's top, spanning the parent's full width.
 */
package com.pelrafen.an4.ui.camera

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ContentBetweenBars(
    private val toolbar: ConstrainedLayoutReference,
    private val timeline: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraintLayoutScope: ConstrainScope) {
        with(constraintLayoutScope) {
            top.linkTo(toolbar.bottom)
            bottom.linkTo(timeline.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            // fillToConstraints makes the height equal the gap between the two links, not the
            // content's own size.
            height = Dimension.fillToConstraints
        }
    }
}
