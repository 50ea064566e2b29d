/*
 * Records export progress as a fraction, for example 45 percent becomes 0.45f.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.utils.ui.Loading

internal fun EventItemModel.showDownloading(percent: Int) {
    _state.value = state.value?.copy(videoDownloading = Loading.Progress(percent / 100.0f))
}
