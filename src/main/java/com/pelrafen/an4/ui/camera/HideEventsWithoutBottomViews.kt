/*
 * Closes the events panel when bottom views are disabled and leaves the state untouched otherwise.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.runtime.MutableState

internal suspend fun hideEventsWithoutBottomViews(
    bottomViewsEnabled: Boolean,
    showEventsState: MutableState<Boolean>
) {
    if (!bottomViewsEnabled) {
        showEventsState.value = false
    }
}
