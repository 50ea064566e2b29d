/*
 * Lists the cloud account's dashboards, each with its icon, name and widget count; a tap pushes
 * that dashboard's screen onto the backstack. dashboardIcon maps an icon name to a picture, and
 * its composable overload draws that picture with the dashboard name as its description.
 */
package com.pelrafen.an4.ui.dashboards.dashboards_list

import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.bumble.appyx.components.backstack.operation.push
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.ListModel
import com.pelrafen.an4.ui.utils.ListScreen
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.screenModel
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.cloud.dashboards.Dashboard
import com.pelrafen.utils.ui.ListItemPro

/** The picture a dashboard's icon names. */
fun dashboardIcon(name: String): ImageVector = when (name) {
    "chart" -> iconz.BarChart
    "table" -> iconz.TableChart
    "video" -> iconz.Videocam
    else -> iconz.Dashboard
}

/**
 * Same name as the mapping above but takes the picture, so dashboardIcon(dashboardIcon(it.icon),
 * it.name) first maps and then draws.
 */
@Composable
fun dashboardIcon(icon: ImageVector, name: String) = Icon(icon, contentDescription = name)

/** The dashboards of the cloud account; one opens it. */
@Composable
fun DashboardsView() {
    // The fixed key "" keeps one list model for this screen, and it loads every dashboard
    // unfiltered.
    val model = screenModel("") { ListModel<Dashboard> { App.component.cloudClient.dashboards() } }
    ListScreen(stringResource(R.string.nav_dashboards), model, iconz.Dashboard, stringResource(R.string.no_dashboards)) {
        // The widget count picks the plural form and also fills the text; the tap pushes only when
        // App.backstack is not null.
        ListItemPro(
            title = it.name,
            caption = pluralStringResource(R.plurals.widgets, it.widgets.size, it.widgets.size),
            icon = { dashboardIcon(dashboardIcon(it.icon), it.name) },
        ) { App.backstack?.push(NavTarget.Dashboard(it.id)) }
    }
}
