/*
 * Shows a header row's name through StickyHeaderView; the row must be a ListItem.Header, or the
 * cast throws ClassCastException.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.utils.events.ListItem
import com.pelrafen.an4.ui.utils.events.StickyHeaderView
import com.pelrafen.model.AlarmEvent

internal class ItemsListStickyHeader(
    private val row: ListItem<AlarmEvent>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        StickyHeaderView(name = (row as ListItem.Header<AlarmEvent>).name)
    }
}
