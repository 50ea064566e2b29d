/*
 * Logs a throwable from the client-and-camera pair flow through Timber and emits no fallback value
 * to the collector.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

// Logs errors for setupGotoButtons.

internal suspend fun FlowCollector<Pair<Client, Camera?>>.onGotoButtonsError(e: Throwable) {
    Timber.e(e, "error setupGotoButtons")
}
