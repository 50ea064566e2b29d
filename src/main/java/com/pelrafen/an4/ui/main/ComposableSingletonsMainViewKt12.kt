package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.dashboards_list.DashboardsView

object ComposableSingletonsMainViewKt12 {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the dashboards list.
     */
    val lambda_5: @Composable (Modifier) -> Unit = { DashboardsView() }
}
