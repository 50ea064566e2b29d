/*
 * Filters a flow, passing values only while the archive is non-empty.
 */
package com.pelrafen.an4.ui.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter

internal fun CameraModel.archiveNotEmptyFlow(f: Flow<Int>) = f.filter { isArchiveNotEmpty() }
