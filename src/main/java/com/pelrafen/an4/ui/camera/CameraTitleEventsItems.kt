/*
 * Draws one selectable row per event search type, skipping SearchType.none. Picking a row reports
 * a different type through onChosen and always collapses the surrounding menu through
 * expandedDelegate. Rows are separated by small spacers.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.Notifications

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.SearchType
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/**
 * eventTypeNames maps types to string resource ids; types without an entry fall back to the
 * generic events label.
 */
@Composable
internal fun ColumnScope.CameraTitleEventsItems(
    searchTypes: Set<SearchType>,
    searchType: SearchType,
    eventTypeNames: Map<SearchType, Int>,
    onChosen: (SearchType) -> Unit,
    evenTypeIcons: Map<SearchType, ImageVector>,
    expandedDelegate: MutableState<Boolean>,
) {
    val types = rememberUpdatedState(searchTypes)
    // For example, {none, A, B} gives two rows, A and B.
    val shownTypes = types.value.filter { it != SearchType.none }
    shownTypes.forEachIndexed { idx, type ->
        val selected = type == searchType
        // A missing icon falls back to the notifications icon.
        ListItemPro(
            selected = selected,
            title = stringResource(eventTypeNames[type] ?: R.string.events),
            onClick = {
                if (!selected) {
                    // Tapping the already selected row skips onChosen but still closes the menu.
                    onChosen(type)
                }
                expandedDelegate.value = false
            },
            leading = {
                Icon(
                    modifier = Modifier.size(Size.tx),
                    imageVector = evenTypeIcons[type] ?: iconz.Notifications,
                    contentDescription = null,
                )
            },
        )
        // Spacers go only between rows: with three rows, lastIndex is 2, so spacers follow indices
        // 0 and 1.
        if (idx < shownTypes.lastIndex) {
            Spacer(Modifier.size(Margin.ms))
        }
    }
}
