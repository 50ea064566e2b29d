/*
 * Renders one lazy-list row of several alarm events side by side. Each cell gets weight 1, so the
 * width is split evenly after the Margin.M gaps. For example, three cells each take a third. A
 * null cell still keeps its empty box, so the other cells do not widen to fill it. Each cell wraps
 * the outer action handler so that the handler receives that cell's own event.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.event.Action
import com.pelrafen.an4.ui.event.EventItemView
import com.pelrafen.an4.ui.utils.events.ListItem
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.theme.Margin

internal class ItemsListRowItems(
    private val row: ListItem<AlarmEvent>,
    private val appearance: Appearance,
    private val onAction: (Action, AlarmEvent) -> Boolean,
    private val cropImage: Boolean,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope,) {
        // The row must be a ListItem.Row; any other ListItem kind makes the cast below throw
        // ClassCastException.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Margin.M),
            verticalAlignment = Alignment.Top
        ) {
            (row as ListItem.Row<AlarmEvent>).items.forEach { rowItem ->
                Box(
                    modifier = Modifier
                        .weight(1F),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The wrapper is remembered per handler and event, so recomposition reuses the
                    // same lambda for EventItemView until either changes.
                    rowItem?.let { event: AlarmEvent ->
                        val onAction = remember(onAction, event) {
                            { action: Action, _: AlarmEvent ->
                                onAction.onRowAction(event = event, action = action)
                            }
                        }
                        EventItemView(
                            event = event,
                            appearance = appearance,
                            onAction = onAction,
                            cropImage = cropImage,
                        )
                    }
                }
            }
        }
    }

    private companion object {
        // The action always targets the cell's own event, not the one passed back by the view.
        private fun ((Action, AlarmEvent) -> Boolean).onRowAction(
            event: AlarmEvent,
            action: Action,
        ): Boolean {
            // The outer handler's Boolean result is passed back to EventItemView unchanged.
            return invoke(action, event)
        }
    }
}
