/*
 * Draws the bottom navigation bar with a faint divider under it, using items, current selection
 * and enabled state fixed when this object is built.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.pelrafen.an4.ui.utils.NavTarget

class NavigationBarContent(
    private val navBarItems: List<NavTarget>,
    private val currentTarget: NavTarget?,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        BottomNavigationView(navBarItems, currentTarget, enabled)
        // An alpha of 0.3 draws the divider at 30% opacity.
        HorizontalDivider(modifier = Modifier.alpha(.3f))
    }
}
