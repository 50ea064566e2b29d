/*
 * Passes flow values only while the loaded range's end is visible.
 */
package com.pelrafen.an4.ui.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

internal fun CameraModel.loadedEndVisibleFlow(f: Flow<Int>) = f.filter { isLoadedEndVisible() }
