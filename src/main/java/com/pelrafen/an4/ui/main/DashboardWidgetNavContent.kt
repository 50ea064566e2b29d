/*
 * Shows one dashboard widget full screen, taken from a NavTarget.DashboardWidget; composing it
 * with any other target throws a ClassCastException at the cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.widgets.FullscreenWidget
import com.pelrafen.an4.ui.utils.NavTarget

internal class DashboardWidgetNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        FullscreenWidget(
            (navTarget as NavTarget.DashboardWidget).widget
        )
    }
}
