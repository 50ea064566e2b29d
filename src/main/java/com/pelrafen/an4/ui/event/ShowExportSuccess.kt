/*
 * Marks the export as done, storing the result Uri as a string in the state.
 */
package com.pelrafen.an4.ui.event

import android.net.Uri

import com.pelrafen.utils.ui.Loading

internal fun EventItemModel.showExportSuccess(uri: Uri) {
    _state.value = state.value?.copy(videoDownloading = Loading.Success(data = uri.toString()))
}
