/*
 * Logs a failed video load through Timber and emits nothing, so the collector receives no value
 * for that error.
 */
package com.pelrafen.an4.ui.event

import com.pelrafen.api.common.Client
import com.pelrafen.model.Camera

import kotlinx.coroutines.flow.FlowCollector

import timber.log.Timber

internal suspend fun FlowCollector<@JvmSuppressWildcards Pair<Client, Camera?>>.handleLoadVideoshotError(
    e: Throwable,
) = Timber.e(e, "error load video")
