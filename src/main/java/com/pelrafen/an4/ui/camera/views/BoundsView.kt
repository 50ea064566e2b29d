/*
 * Draws a thin horizontal bar showing one buffered range from a BufferDataSource.Bounds, scaled
 * against its cap. The start and end values become fractions of the bar width, and those fractions
 * place two guidelines inside a ConstraintLayout. A green box fills the span between the
 * guidelines, a translucent blue box fills everything before the start, and the cap is printed as
 * a compact count at the right edge.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.core.widgets.Optimizer
import androidx.media3.common.util.UnstableApi
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.api.util.StringUtils
import com.pelrafen.utils.ui.MaterialColors
import com.pelrafen.utils.ui.theme.Margin

@OptIn(UnstableApi::class)
@Composable
fun BoundsView(
    modifier: Modifier = Modifier,
    bounds: BufferDataSource.Bounds,
) {
    val roundedCornerShape = RoundedCornerShape(Margin.s)
    // The clip comes after the border and background so the child boxes are cut to the same
    // rounded corners. The caller's modifier is appended last, so it works inside the clipped 10dp
    // bar.
    val boxModifier =
        Modifier
            .fillMaxWidth()
            .height(10.dp)
            .border(
                1.dp,
                MaterialTheme.colorScheme.onBackground.copy(alpha = .5f),
                shape = roundedCornerShape
            )
            .background(
                MaterialTheme.colorScheme.background.copy(alpha = .5f),
                shape = roundedCornerShape
            )
            .clip(roundedCornerShape)
            .then(modifier)
    ConstraintLayout(
        modifier = boxModifier,
        optimizationLevel = Optimizer.OPTIMIZATION_STANDARD
    ) {
        val (bBox1, bBox2, bCap) = createRefs()
        // Both fractions are shares of the bar width. For example, start 4, end 6, cap 10 give 0.4
        // and 0.6, and start 5, end 5, cap 10 lift the end fraction from 0.5 to 0.51.
        val startFraction = bounds.start.toFloat() / bounds.cap
        // the buffered range is kept at least 1% wide
        val endFraction =
            (bounds.end.toFloat() / bounds.cap).coerceIn(
                minimumValue = startFraction + .01f,
                maximumValue = bounds.cap.toFloat()
            )
        // Guidelines from start take a fraction of the parent width, so s and e stay at those
        // shares whatever the bar's pixel width.
        val s = createGuidelineFromStart(startFraction)
        val e = createGuidelineFromStart(endFraction)
        // Both edges are tied to the guidelines with fillToConstraints, so this box is
        // (endFraction − startFraction) of the bar wide and as tall as the bar.
        Box(
            modifier = Modifier
                .constrainAs(bBox2) {
                    start.linkTo(s)
                    end.linkTo(e)
                    centerVerticallyTo(parent)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
                .background(MaterialColors.green_A400)
        )
        // Spans from the left edge up to s, shading the part before the buffered range.
        Box(
            modifier = Modifier
                .constrainAs(bBox1) {
                    start.linkTo(parent.start)
                    end.linkTo(s)
                    centerVerticallyTo(parent)
                    width = Dimension.fillToConstraints
                }
                .fillMaxHeight()
                .background(MaterialColors.light_blue_600.copy(alpha = .25f))
        )
        // Declared last, so it draws over any box that reaches the right edge. The 6sp size keeps
        // it within the 10dp bar.
        Text(
            text = StringUtils.formatLargeCount(bounds.cap.toLong()),
            modifier = Modifier.constrainAs(bCap) {
                centerVerticallyTo(parent)
                end.linkTo(parent.end, margin = Margin.t)
            },
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 6.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

@OptIn(UnstableApi::class)
@Preview
@Composable
private fun PreviewBoundsView() {
    // Shows green from 40% to 60% of the width and blue over the first 40%.
    BoundsView(
        bounds = BufferDataSource.Bounds(start = 4, end = 6, cap = 10)
    )
}
