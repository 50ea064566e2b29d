/*
 * Renders a nav target's name as a single-line, ellipsized title whose font weight comes from an
 * animated State, so weight changes ease in rather than jump.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.pelrafen.an4.ui.utils.NavTarget

internal class NavItemLabelContent(
    private val item: NavTarget,
    private val fontWeightAnimated: State<Int>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the State's value inside invoke ties this Text to the animation, so the label
        // recomposes on each animated weight step.
        Text(
            text = stringResource(id = item.name),
            fontWeight = FontWeight(fontWeightAnimated.value),
            letterSpacing = 0.sp,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1
        )
    }
}
