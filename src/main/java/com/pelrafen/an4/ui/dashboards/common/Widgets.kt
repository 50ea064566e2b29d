/*
 * Draws dashboard widgets and opens them. widgetLayoutFrame cuts a widget list into rows of
 * layout.columns and puts each widget in a widgetFrame card. A card's click goes to openWidget,
 * which pushes a group as a dialog of its widgets and any other widget as a screen of its own.
 * WidgetContent picks what to draw from the widget type: chartCurves for charts, widgetTable for
 * tables, the titles for a group, and otherwise the value with its unit. widgetUpdateIntervalMs
 * turns the stored interval choice into milliseconds for the screens that reload dashboards.
 */
package com.pelrafen.an4.ui.dashboards.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.bumble.appyx.components.backstack.operation.push
import com.pelrafen.an4.App
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.model.cloud.dashboards.Curve
import com.pelrafen.model.cloud.dashboards.Layout
import com.pelrafen.model.cloud.dashboards.Style
import com.pelrafen.model.cloud.dashboards.Widget
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/** The widget update intervals (s) that prefs.widgetUpdateIntervalIndex chooses from. */
val widgetUpdateIntervals = listOf(5, 10, 30, 60, 300)

/**
 * An index outside the list falls back to the third entry, 30 s: index 4 gives 300,000 ms, while
 * index 9 or -1 gives 30,000 ms.
 */
fun widgetUpdateIntervalMs(index: Int) = widgetUpdateIntervals.getOrElse(index) { widgetUpdateIntervals[2] } * 1000L

/** Opens a widget whole: a group as the list of its widgets, any other alone. */
fun openWidget(widget: Widget) {
    // When App.backstack is null nothing opens.
    App.backstack?.push(if (widget.type == "group") NavTarget.DashboardDialog(widget.title, widget.widgets) else NavTarget.DashboardWidget(widget))
}

/**
 * A color string that android.graphics.Color.parseColor cannot read gives gray instead of
 * throwing.
 */
fun Style.colour() = runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(Color.Gray)

/** The widgets in rows of layout.columns. */
@Composable
fun widgetLayoutFrame(widgets: List<Widget>, layout: Layout) = Column(Modifier.padding(Margin.S), Arrangement.spacedBy(Margin.S)) {
    // chunked needs a size of at least one, so zero or negative columns become one widget per row.
    widgets.chunked(layout.columns.coerceAtLeast(1)).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(Margin.S)) {
            row.forEach { widgetFrame(it, Modifier.weight(1f)) { w -> openWidget(w) } }
            // A short last row is padded with weighted spacers so its widgets keep the width of
            // the rows above: 3 columns and 7 widgets give a last row of one widget and two
            // spacers. When the count is negative, repeat adds nothing.
            repeat(layout.columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** A widget in a card with its title; a click opens it. */
@Composable
fun widgetFrame(widget: Widget, modifier: Modifier = Modifier, onClick: (Widget) -> Unit) =
    Card(modifier.clickable { onClick(widget) }) {
        // The title is kept to one line and cut with an ellipsis.
        Column(Modifier.padding(Margin.S), Arrangement.spacedBy(Margin.XS)) {
            Text(widget.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A card shows no more than four table rows; the full-screen view calls WidgetContent
            // without this limit.
            WidgetContent(widget, rowsShown = 4)
        }
    }

/** What a widget shows by its type; a table shows rowsShown rows at most. */
@Composable
fun WidgetContent(widget: Widget, modifier: Modifier = Modifier, rowsShown: Int = Int.MAX_VALUE) = Column(modifier) {
    // The type string chooses the content, and an unknown type falls to the value text. An empty
    // value or unit is dropped before joining, so no stray space is left: value 21 with unit °C
    // shows "21 °C", and with no unit just "21".
    when (widget.type) {
        "chart" -> chartCurves(widget.curves, widget.style)
        "table" -> widgetTable(widget.header, widget.rows.take(rowsShown))
        "group" -> widget.widgets.forEach { Text(it.title, style = MaterialTheme.typography.bodySmall) }
        else -> Text(
            listOf(widget.value, widget.style.unit).filter { it.isNotEmpty() }.joinToString(" "),
            style = MaterialTheme.typography.headlineMedium,
            color = widget.style.colour(),
        )
    }
}

/** The curves over one scale, the first in the style's colour and the others paler; their names below. */
@Composable
fun chartCurves(curves: List<Curve>, style: Style) {
    // All curves share one scale, from the lowest to the highest point of any of them, so their
    // heights compare.
    val all = curves.flatMap { it.points }
    val min = all.minOrNull() ?: 0f
    // A zero span, when all points are equal or there are none, becomes 1 so the division below
    // never divides by zero, and equal values lie on the bottom edge. Points 2, 4 and 6 give min 2
    // and span 4, so the value 4 lands halfway up.
    val span = ((all.maxOrNull() ?: 0f) - min).takeIf { it > 0f } ?: 1f
    val colour = style.colour()
    Canvas(Modifier.fillMaxWidth().height(Size.lx)) {
        curves.forEachIndexed { i, curve ->
            if (curve.points.size < 2) return@forEachIndexed
            val path = Path()
            curve.points.forEachIndexed { k, v ->
                val p = Offset(size.width * k / (curve.points.size - 1), size.height * (1 - (v - min) / span))
                if (k == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            // The first curve is drawn opaque and each later one paler, with alpha 1, 1/2, 1/3 and
            // so on; the stroke is 2 dp wide.
            drawPath(path, colour.copy(alpha = 1f / (i + 1)), style = Stroke(width = 2 * density))
        }
    }
    // Under the chart comes each curve's name with its last value and the unit; a curve without
    // points shows an empty value.
    Text(curves.joinToString { "${it.name}: ${it.points.lastOrNull() ?: ""} ${style.unit}" }, style = MaterialTheme.typography.bodySmall)
}

/**
 * The header is row 0 and bold, and the rows follow. Each cell gets equal weight, so a row's cells
 * share its width whatever their count, and columns line up only when rows have as many cells as
 * the header.
 */
@Composable
fun widgetTable(header: List<String>, rows: List<List<String>>) = Column {
    (listOf(header) + rows).forEachIndexed { i, cells ->
        Row {
            cells.forEach {
                Text(
                    it, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall, fontWeight = if (i == 0) FontWeight.Bold else null,
                )
            }
        }
    }
}
