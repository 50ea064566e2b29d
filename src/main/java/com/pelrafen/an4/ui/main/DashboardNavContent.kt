/*
 * Shows the dashboard whose id a NavTarget.Dashboard carries; building this with another NavTarget
 * subtype makes the cast throw when composed.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.dashboard_screen.DashboardView
import com.pelrafen.an4.ui.utils.NavTarget

internal class DashboardNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        DashboardView((navTarget as NavTarget.Dashboard).dashboardId)
    }
}
