/*
 * Marks the export as started, using Progress with its default argument.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.utils.ui.Loading

internal fun EventItemModel.showExportStarted() {
    _state.value = state.value?.copy(videoDownloading = Loading.Progress())
}
