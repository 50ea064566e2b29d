/*
 * Logs a failed alert-state check together with the throwable's stack trace.
 */
package com.pelrafen.an4.ui.event

import timber.log.Timber

internal fun logCheckAlertInProcessingError(e: Throwable) {
    Timber.e(e, "error check alert state")
}
