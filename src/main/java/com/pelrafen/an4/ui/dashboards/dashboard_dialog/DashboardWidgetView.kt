/*
 * Shows a group widget's widgets on a screen of their own, under a toolbar with a back icon,
 * stacked in one scrolling column through widgetLayoutFrame.
 */
package com.pelrafen.an4.ui.dashboards.dashboard_dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.common.widgetLayoutFrame
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.model.cloud.dashboards.Layout
import com.pelrafen.model.cloud.dashboards.Widget
import com.pelrafen.utils.ui.Toolbar

/** The widgets of a group widget, one under another. */
@Composable
fun DashboardWidgetView(title: String, widgets: List<Widget>) = Column(Modifier.fillMaxSize()) {
    Toolbar(title, navigationIcon = { BackIcon() })
    // Layout(1) asks for one column, so each widget takes a full row in its card and can be tapped
    // to open on its own.
    Column(Modifier.verticalScroll(rememberScrollState())) { widgetLayoutFrame(widgets, Layout(1)) }
}
