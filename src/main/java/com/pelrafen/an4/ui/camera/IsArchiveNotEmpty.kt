/*
 * True when the stored archive interval is not empty.
 */
package com.pelrafen.an4.ui.camera

internal fun CameraModel.isArchiveNotEmpty() = !archiveInterval.isEmpty()
