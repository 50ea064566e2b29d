/*
 * Marks the video export as failed; a null state stays null.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.utils.ui.Loading

internal fun EventItemModel.showExportFailed() {
    _state.value = state.value?.copy(videoDownloading = Loading.Error())
}
