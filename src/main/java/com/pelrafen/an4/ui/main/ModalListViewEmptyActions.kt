package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable

/**
 * Supplies no extra actions for a list item.
 */
object ModalListViewEmptyActions {
    /**
     * Returns an empty list for every item; the item is not read.
     */
    @Composable
    operator fun invoke(it: MainState.ListItem) = listOf<((MainState.ListItem) -> Unit)>()
}
