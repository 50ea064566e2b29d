/*
 * Sealed entries for a list: one non-null item, a row of nullable items, a plain header, or a
 * header carrying a collapse State.
 */
package com.pelrafen.an4.ui.utils.events

import com.pelrafen.model.axxonnext.alerts.State

sealed class ListItem <T> {
    data class Single <T: Any> (val item: T): ListItem<T>()
    data class Row <T> (val items: List<T?>): ListItem<T>()
    data class Header <T> (val name: String): ListItem<T>()
    data class HeaderCollapsible <T> (val name: String, val state: State): ListItem<T>()
}
