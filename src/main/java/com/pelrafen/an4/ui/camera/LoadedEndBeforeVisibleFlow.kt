/*
 * Passes flow values only while the loaded range ends before the visible one.
 */
package com.pelrafen.an4.ui.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

internal fun CameraModel.loadedEndBeforeVisibleFlow(f: Flow<Int>) = f.filter { isLoadedEndBeforeVisible() }
