/*
 * Constraint lambda for the main content area, whose placement depends on the layout mode and on
 * whether the events panel is shown. showEventsState is read each time the lambda is invoked, not
 * when the object is built, so the current value decides the top link.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ContentConstraint(
    private val toolbar: ConstrainedLayoutReference,
    private val albumLayout: Boolean,
    private val animatedContentWidth: Dp,
    private val animatedContentHeight: Dp,
    private val showEventsState: MutableState<Boolean>
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constraintLayoutScope: ConstrainScope) {
        with(constraintLayoutScope) {
            if (showEventsState.value) {
                top.linkTo(toolbar.bottom)
            } else {
                top.linkTo(parent.top)
            }
            // In album layout the width is fixed to the animated value and the height stretches
            // down to the parent bottom. Otherwise only the height is fixed, and the content is
            // centered horizontally with no bottom link.
            if (albumLayout) {
                start.linkTo(parent.start)
                bottom.linkTo(parent.bottom)
                width = Dimension.value(animatedContentWidth)
                height = Dimension.fillToConstraints
            } else {
                centerHorizontallyTo(parent)
                height = Dimension.value(animatedContentHeight)
            }
        }
    }
}
