/*
 * The object builds this lambda once, on first read; DashboardsView is called with no arguments.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.dashboards_list.DashboardsView

object DashboardsNavContent {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the dashboards list.
     */
    val content: @Composable (Modifier) -> Unit = { DashboardsView() }
}
