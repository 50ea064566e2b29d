/*
 * Declares the telemetry dimensions and move modes, and wraps one move so that a continuous move
 * is stopped after a fixed step.
 */
package com.pelrafen.api.common

import kotlinx.coroutines.delay

enum class TelemetryDimension { zoom, focus, iris }

enum class TelemetryMoveMode { continuous, relative, absolute }

/**
 * One telemetry move: start, and in continuous mode (which runs until told to stop) stop after a
 * step of CONTINUOUS_STEP_MS.
 */
class TelemetryActionWrapper(
    private val mode: TelemetryMoveMode,
    private val start: suspend () -> Unit,
    private val stop: suspend () -> Unit,
) {
    suspend fun start() {
        start.invoke()
        // Relative and absolute moves return right after start, and only a continuous move
        // suspends for 500 ms and then calls stop.
        if (mode == TelemetryMoveMode.continuous) {
            delay(CONTINUOUS_STEP_MS)
            stop.invoke()
        }
    }

    companion object {
        const val CONTINUOUS_STEP_MS = 500L
    }
}
