/*
 * Emits true to signal that alert review has started.
 */
package com.pelrafen.an4.ui.event

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<Boolean>.emitAlertReviewStarted() = emit(value = true)
