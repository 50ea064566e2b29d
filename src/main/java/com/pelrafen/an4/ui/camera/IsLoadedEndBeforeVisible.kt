/*
 * True when the loaded range ends before the visible range does.
 */
package com.pelrafen.an4.ui.camera

internal fun CameraModel.isLoadedEndBeforeVisible() = loaded.end < visible.end
