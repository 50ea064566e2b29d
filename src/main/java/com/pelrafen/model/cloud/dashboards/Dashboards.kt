package com.pelrafen.model.cloud.dashboards

import java.io.Serializable

/** A dashboard of a cloud account; icon names its picture. */
class Dashboard(
    val id: String = "",
    val name: String = "",
    val icon: String = "",
    val layout: Layout = Layout(),
    val widgets: List<Widget> = emptyList(),
)

/** How the widgets of a dashboard are laid out: in rows of columns widgets. */
class Layout(val columns: Int = 2) : Serializable

/** How a widget draws: its colour (#rrggbb) and the unit after its values. */
class Style(val color: String = "#1e88e5", val unit: String = "") : Serializable

/** A curve of a chart: its values, oldest first. */
class Curve(val name: String = "", val points: List<Float> = emptyList()) : Serializable

/**
 * A widget of a dashboard. Its type tells what it shows: "value" its value, "chart" its curves, "table" its header and
 * rows, "group" the widgets it holds.
 */
class Widget(
    val id: String = "",
    val title: String = "",
    val type: String = "value",
    val style: Style = Style(),
    val value: String = "",
    val curves: List<Curve> = emptyList(),
    val header: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val widgets: List<Widget> = emptyList(),
) : Serializable
