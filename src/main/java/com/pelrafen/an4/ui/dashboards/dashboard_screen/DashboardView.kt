/*
 * Shows one cloud dashboard and reloads it on a timer. A ListModel keyed by the dashboard id
 * filters the account's dashboards down to this id. ListScreen draws the result through
 * widgetLayoutFrame, and a LaunchedEffect calls refresh at the interval taken from the prefs.
 */
package com.pelrafen.an4.ui.dashboards.dashboard_screen

import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.dashboards.common.widgetLayoutFrame
import com.pelrafen.an4.ui.dashboards.common.widgetUpdateIntervalMs
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.cloud.dashboards.Dashboard
import kotlinx.coroutines.delay

/** A dashboard of the cloud account with its widgets, loaded again every prefs.widgetUpdateIntervalIndex. */
@Composable
fun DashboardView(dashboardId: String) {
    val model = screenModel(dashboardId) {
        // The list holds the dashboard with this id, or nothing when the account has no such
        // dashboard, in which case ListScreen shows its empty text.
        ListModel<Dashboard> { App.component.cloudClient.dashboards().filter { it.id == dashboardId } }
    }
    // The interval is read once while this screen stays composed; a changed preference applies the
    // next time the screen is opened.
    val interval = remember { widgetUpdateIntervalMs(App.component.prefs().widgetUpdateIntervalIndex) }
    // The first reload comes one interval after opening; leaving the composition, or a new model,
    // cancels the delay and ends the loop.
    LaunchedEffect(model) {
        while (true) {
            delay(interval)
            model.refresh()
        }
    }
    val state by model.state.observeAsState()
    // Until the dashboard loads, or when it is missing, the title is the generic dashboards name.
    val title = state?.items?.firstOrNull()?.name ?: stringResource(R.string.nav_dashboards)
    ListScreen(title, model, iconz.Dashboard, stringResource(R.string.no_dashboards), navigationIcon = { BackIcon() }) {
        widgetLayoutFrame(it.widgets, it.layout)
    }
}
