/*
 * Drives a camera's PTZ telemetry for as long as the panel is shown. start opens a session in one
 * coroutine: it gets the telemetry for the saved server and initialises it with the speed as a
 * percent. It then requests a session, publishes the presets, and collects sessionUpdating until
 * the job is cancelled by stop or a new start. Every command runs in its own coroutine and is
 * dropped while no telemetry is set, so calls made before the session is ready do nothing.
 */
package com.pelrafen.an4.ui.ptz

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.TelemetryMoveMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** What the PTZ panel shows: the camera's presets, and whether presets can be added and deleted. */
data class PtzState(val presets: Map<Int, String> = emptyMap(), val isPresetsEditable: Boolean = false)

/** The camera's telemetry (ClientApi.Telemetry) while the PTZ panel is shown: a session kept alive, moves at the chosen speed, zoom, focus, presets. */
class PtzModel(private val clientProvider: ClientProvider, private val prefs: Prefs) : ViewModelBase<PtzState>() {
    private var telemetry: ClientApi.Telemetry? = null
    private var cameraId = ""
    private var speed = 0.5f
    private var session: Job = Job()

    init {
        _state.value = PtzState()
    }

    fun start(cameraId: String) {
        this.cameraId = cameraId
        // Cancels the previous camera's session, so only one session is kept alive at a time.
        session.cancel()
        session = viewModelScope.launch {
            runCatching {
                val t = clientProvider[prefs.serverId].first().telemetry()
                // The 0..1 speed is sent as a percent: 0.5 becomes 50.
                t.init(cameraId, (speed * 100).toInt())
                t.sessionRequest()
                // Set only after sessionRequest returns, so commands start working from this point
                // on.
                telemetry = t
                loadPresets()
                // Suspends for the session's lifetime; any failure before or during collection is
                // only logged.
                t.sessionUpdating().collect()
            }.onFailure { Timber.e(it, "telemetry of $cameraId") }
        }
    }

    fun stop() {
        session.cancel()
        telemetry = null
    }

    private suspend fun loadPresets() {
        val t = telemetry ?: return
        // Presets are editable only when presetManagement exists; a null preset map shows no
        // presets.
        _state.value = PtzState(t.presets().orEmpty(), t.presetManagement() != null)
    }

    private fun command(action: suspend (ClientApi.Telemetry) -> Unit) = viewModelScope.launch {
        val t = telemetry ?: return@launch
        // A failing command is logged only; the state is left as it was.
        runCatching { action(t) }.onFailure { Timber.e(it, "telemetry command of $cameraId") }
    }

    fun move(x: Float, y: Float) = command { it.panTilt()?.movePanTilt(TelemetryMoveMode.continuous, x, y) }
    fun moveToPoint(x: Float, y: Float) = command { it.moveToPoint()?.moveToPoint(x, y) }
    fun zoom(value: Float) = command { it.zoom()?.move(value) }
    fun focus(value: Float) = command { it.focus()?.move(value) }
    fun goPreset(presetId: Int) = command { it.presetGo(presetId) }

    fun addPreset(label: String) = command {
        // The new preset id is one more than the highest shown: {1, 2, 5} gives 6, and no presets
        // gives 1. The list is reloaded afterwards so the new preset appears.
        it.presetManagement()?.presetSet((state.value?.presets?.keys?.maxOrNull() ?: 0) + 1, label)
        loadPresets()
    }

    fun delPreset(presetId: Int) = command {
        it.presetManagement()?.presetRemove(presetId)
        loadPresets()
    }

    /** The move speed, 0..1 (the joystick's speed slider). */
    fun cursorSpeed(value: Float) {
        speed = value
        // Re-initialises a running session with the new percent, truncated: 0.8 becomes 80.
        // Without a session, only the stored speed changes and is used by the next start.
        telemetry?.init(cameraId, (value * 100).toInt())
    }
}
