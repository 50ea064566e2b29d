package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable

/**
 * Supplies no extra text lines for a list item.
 */
object ModalListViewEmptyStrings {
    /**
     * Returns an empty list for every item; the item is not read.
     */
    @Composable
    operator fun invoke(it: MainState.ListItem) = listOf<String>()
}
