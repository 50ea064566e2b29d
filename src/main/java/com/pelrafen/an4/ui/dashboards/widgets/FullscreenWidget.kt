/*
 * Shows one widget on a whole screen, under a toolbar with its title and a back icon; the content
 * scrolls when it is longer than the screen.
 */
package com.pelrafen.an4.ui.dashboards.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dashboards.common.WidgetContent
import com.pelrafen.an4.ui.utils.BackIcon
import com.pelrafen.model.cloud.dashboards.Widget
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin

/** One widget over the whole screen. */
@Composable
fun FullscreenWidget(widget: Widget) = Column(Modifier.fillMaxSize()) {
    Toolbar(widget.title, navigationIcon = { BackIcon() })
    // No rowsShown is given, so a table shows all its rows here, unlike in a card.
    WidgetContent(widget, Modifier.padding(Margin.M).verticalScroll(rememberScrollState()))
}
