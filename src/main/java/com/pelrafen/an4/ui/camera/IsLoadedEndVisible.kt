/*
 * True when the loaded range's end falls inside the visible range.
 */
package com.pelrafen.an4.ui.camera

internal fun CameraModel.isLoadedEndVisible() = visible.contains(loaded.end)
