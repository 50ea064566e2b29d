/*
 * Logs periodic archive loading failures as errors; nothing is rethrown.
 */
package com.pelrafen.an4.ui.camera

import timber.log.Timber

internal fun CameraModel.periodicArchLoadingErrorHandler(e: Throwable) {
    Timber.e(e, "periodicArchLoading failed")
}
