/*
 * Drops a setup buttons error silently: nothing is logged and nothing is emitted.
 */
package com.pelrafen.an4.ui.event

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<@JvmSuppressWildcards Boolean>.ignoreSetupButtonsError(e: Throwable) =
    Unit
