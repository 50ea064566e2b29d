/*
 * On a cancel failure, logs an error and emits false so collectors receive a result.
 */
package com.pelrafen.an4.ui.event

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

internal suspend inline fun FlowCollector<Boolean>.handleCancelAlertReviewError(e: Throwable) {
    Timber.e("cancel alert error")
    emit(value = false)
}
