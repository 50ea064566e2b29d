/*
 * Writes the requested filter visibility into shared Compose state, so anything reading it
 * recomposes.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState

internal class FilterVisibilitySetter(
    private val showFilter: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(show: Boolean) {
        showFilter.value = show
    }
}
