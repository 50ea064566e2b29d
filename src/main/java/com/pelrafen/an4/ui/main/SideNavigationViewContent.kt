/*
 * Builds a navigation rail's items in a column. Each target becomes a NavigationRailItem, selected
 * when its route matches the current one. Its label weight animates between Medium and SemiBold.
 * Items are drawn in reverse order between two weighted spacers, and are dimmed and disabled
 * together when enabled is false.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.core.animateIntAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.utils.ui.theme.Margin

internal class SideNavigationViewContent(
    private val navBarItems: List<NavTarget>,
    private val current: NavTarget?,
    private val enabled: Boolean
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        // Flexible spacers center the items vertically in the rail
        Spacer(with(scope) { Modifier.weight(1f) })
        // Reversed so the last target is drawn first, e.g. [A, B, C] renders C, B, A from the top.
        navBarItems.reversed().forEach { target ->
            val selected = target.route == current?.route
            val fontWeight = if (selected) {
                FontWeight.SemiBold
            } else {
                FontWeight.Medium
            }
            // Animates weight 500 to 600 on selection and back; passed as State so the label reads
            // each step.
            val fontWeightAnimated = animateIntAsState(targetValue = fontWeight.weight)

            // Remembered per target so the click lambda keeps its identity across recompositions.
            val navItemClick = remember(target) { { onNavItemClick(target) } }
            NavigationRailItem(
                modifier = Modifier
                    .padding(vertical = Margin.ms, horizontal = Margin.s)
                    .alpha(alpha = if (enabled) 1f else 0.3f),
                selected = selected,
                onClick = navItemClick,
                icon = { NavItemIconContent(target).invoke() },
                enabled = enabled,
                label = { NavItemLabelContent(target, fontWeightAnimated).invoke() }
            )
        }

        // Same weight as the first spacer; changing either one shifts the items off center.
        Spacer(with(scope) { Modifier.weight(1f) })
    }
}
