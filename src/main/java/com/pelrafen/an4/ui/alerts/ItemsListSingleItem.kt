/*
 * Renders a single alarm event as one lazy-list item, wrapping the outer action handler so it
 * always receives this row's event. The row index sets spoilerShowDefault: even indices such as 0,
 * 2 and 4 pass true, and odd ones pass false. The shared LazyListState is handed on to
 * EventItemView.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemView
import com.pelrafen.an4.ui.utils.events.ListItem
import com.pelrafen.model.AlarmEvent

internal class ItemsListSingleItem(
    private val row: ListItem<AlarmEvent>,
    private val index: Int,
    private val appearance: Appearance,
    private val onAction: (Action, AlarmEvent) -> Boolean,
    private val cropImage: Boolean,
    private val lazyListState: LazyListState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The row must be a ListItem.Single; any other kind makes this cast throw
        // ClassCastException.
        val alarm = (row as ListItem.Single<AlarmEvent>).item
        // Keyed on the handler and the row, so the wrapper lambda is reused across recompositions
        // until either changes.
        val onAction = remember(onAction, row) {
            { action: Action, _: AlarmEvent ->
                onAction.onSingleAction(
                    item = row,
                    action = action
                )
            }
        }
        EventItemView(
            event = alarm,
            appearance = appearance,
            onAction = onAction,
            spoilerShowDefault = index % 2 == 0,
            cropImage = cropImage,
            lazyListState = lazyListState
        )
    }

    /**
     * The helper casts the row again, so it has the same ListItem.Single requirement as invoke.
     */
    private companion object {
        // The action always targets the row's own event, not the one passed back by the view.
        private fun ((Action, AlarmEvent) -> Boolean).onSingleAction(
            item: ListItem<AlarmEvent>,
            action: Action,
        ) = invoke(
            action,
            (item as ListItem.Single<AlarmEvent>).item,
        )
    }
}
