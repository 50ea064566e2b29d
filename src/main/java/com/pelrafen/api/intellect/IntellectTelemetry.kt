package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.TelemetryActionWrapper
import com.pelrafen.api.common.TelemetryDimension
import com.pelrafen.api.common.TelemetryMoveMode
import com.pelrafen.api.util.Constants
import com.pelrafen.model.intellect.Entity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * PTZ of the cameras that list a TELEMETRY object among their linked objects: pan, tilt and zoom, continuous (a step
 * of TelemetryActionWrapper.CONTINUOUS_STEP_MS at the speed given to init), and presets. Intellect keeps no sessions.
 */
class IntellectTelemetry(private val api: IntellectApi.TelemetryIntl, private val owner: ObjectsOwner) : ClientApi.Telemetry {

    interface ObjectsOwner {
        var objects: List<Entity>
    }

    private var telemetryId = ""
    private var speed = 1f

    private fun telemetryOf(cameraId: String): String? {
        val links = owner.objects.firstOrNull { it.id == cameraId }?.linkedObjects?.split(",") ?: return null
        return owner.objects.firstOrNull { it.type == "TELEMETRY" && it.id in links }?.id
    }

    override val hasFreeMoving = true

    override fun hasTelemetry(cameraId: String) = telemetryOf(cameraId) != null

    override fun init(cameraId: String, speedPercent: Int) {
        telemetryId = telemetryOf(cameraId) ?: throw IllegalArgumentException("camera $cameraId has no telemetry")
        speed = speedPercent.coerceIn(1, 100) / 100f
    }

    override suspend fun sessionRequest() {}

    override fun sessionUpdating(): Flow<Unit> = emptyFlow()

    override fun getMoveModes() = mutableListOf(TelemetryMoveMode.continuous)

    private suspend fun move(mode: TelemetryMoveMode, values: Map<String, Float>) {
        TelemetryActionWrapper(mode,
            { values.forEach { (action, v) -> api.move(telemetryId, action, mode.name, v * speed) } },
            { values.keys.forEach { action -> api.move(telemetryId, action, mode.name, 0f) } },
        ).start()
    }

    override fun panTilt() = object : ClientApi.Telemetry.PanTilt {
        override suspend fun movePanTilt(mode: TelemetryMoveMode, x: Float, y: Float) =
            move(mode, mapOf(Constants.Telemetry.Actions.pan to x, Constants.Telemetry.Actions.tilt to y))
    }

    override fun zoom() = object : ClientApi.Telemetry.Zoom {
        override suspend fun move(value: Float) = move(TelemetryMoveMode.continuous, mapOf(Constants.Telemetry.Actions.zoom to value))
    }

    override fun focus(): ClientApi.Telemetry.Focus? = null
    override fun iris(): ClientApi.Telemetry.Iris? = null
    override fun autoSetting(dimension: TelemetryDimension): ClientApi.Telemetry.AutoSetting? = null
    override fun areaZoom(): ClientApi.Telemetry.AreaZoom? = null
    override fun moveToPoint(): ClientApi.Telemetry.MoveToPoint? = null

    override suspend fun presets(): Map<Int, String> = api.presets(telemetryId).preset.associate { it.id to it.label }

    override suspend fun presetGo(presetId: Int) = api.presetGo(telemetryId, presetId)

    override fun presetManagement(): ClientApi.Telemetry.PresetManagement? = null
}
