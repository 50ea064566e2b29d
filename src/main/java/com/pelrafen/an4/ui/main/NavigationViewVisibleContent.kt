/*
 * Lays out the side navigation rail at full height and at most Size.lx wide, then a faint vertical
 * divider after it. The rail receives the target list, enabled flag and current target unchanged,
 * and invoke takes an AnimatedVisibilityScope.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.utils.ui.theme.Size

internal class NavigationViewVisibleContent(
    private val navBarItems: List<NavTarget>,
    private val currentTarget: NavTarget?,
    private val enabled: Boolean
) {
    @Composable
    fun invoke(scope: AnimatedVisibilityScope) {
        SideNavigationView(
            modifier = Modifier
                .fillMaxHeight()
                .widthIn(max = Size.lx),
            navBarItems = navBarItems,
            enabled = enabled,
            current = currentTarget,
        )
        // Drawn after the rail at 30% alpha, so it shows as a soft separator line.
        VerticalDivider(modifier = Modifier.alpha(0.3f))
    }
}
