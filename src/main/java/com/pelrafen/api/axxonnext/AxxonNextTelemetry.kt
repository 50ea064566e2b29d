/*
 * Adapts a camera's PTZ configuration and a telemetry transport to the shared client telemetry
 * interface. init picks a camera's config by id and stores its telemetry id and speed percent.
 * sessionRequest then acquires the session id that later commands send, and sessionUpdating
 * returns a ticking flow that sends keepalives. Capability getters return an object only when the
 * config flags the feature, else null. Focus, iris and zoom go through moveDOF and pan/tilt
 * through its own wrapper, and both scale values by the speed percent. Calls made before
 * sessionRequest send session id -1, and calls made before init use an empty telemetry id and a
 * default config.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.ClientApi.Telemetry
import com.pelrafen.api.common.TelemetryActionWrapper
import com.pelrafen.api.common.TelemetryDimension
import com.pelrafen.api.common.TelemetryMoveMode
import com.pelrafen.api.util.Constants
import com.pelrafen.utils.tickerFlow
import com.pelrafen.model.axxonnext.CameraList
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import org.jetbrains.annotations.Contract
import java.util.logging.Logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class AxxonNextTelemetry(
    private val telemetryApi: AxxonNextApi.TelemetryNext,
    private val ptzConfigs: Map<String, CameraList.Ptz>
) :
    ClientApi.Telemetry {

    companion object {
        private val log = Logger.getLogger(AxxonNextTelemetry::class.java.name)
    }

    /**
     * Sentinel held in sessionId until sessionRequest stores a real id.
     */
    private val EMPTY_SESSION_ID = -1
    private val FAKE_SESSION_ID = 100500

    /**
     * Empty until init, and stays empty if the chosen config has a null id.
     */
    private var telemetryId: String = ""
    private var sessionId: Int = EMPTY_SESSION_ID
    private val sessionPriority = 1

    private var process = Job()


    /**
     * Default config used until init replaces it; every capability getter reads it at call time.
     */
    private var config = CameraList.Ptz()
    /**
     * Percentage, where 100 leaves values unscaled, that multiplies every pan/tilt and
     * focus/iris/zoom value before sending.
     */
    private var speedPercent = 100f

    @Contract(pure = true)
    private fun getMoveMode(feature: CameraList.PtzFeature): TelemetryMoveMode {
        return if (feature.isContinous) {
            TelemetryMoveMode.continuous
        } else if (feature.isRelative) {
            TelemetryMoveMode.relative
        } else if (feature.isAbsolute) {
            TelemetryMoveMode.absolute
        } else {
            TelemetryMoveMode.relative
        }
    }

    @Contract(pure = true)
    private fun isFeaturePresent(feature: CameraList.PtzFeature): Boolean {
        return (feature.isRelative || feature.isAbsolute || feature.isContinous)
    }

    /**
     * Rounds the value to two decimals, scales it by speedPercent, and hands a move call plus a
     * zero-valued call to TelemetryActionWrapper for the given mode. Example: 0.456 becomes 45.6,
     * rounds to 46, then 0.46; with speedPercent 50 the value sent is 0.23.
     */
    private suspend fun moveDOF(mode: TelemetryMoveMode, dimension: TelemetryDimension, value: Float) {
        var absoluteValue: Float = value

        // round to two digits after the dot
        absoluteValue *= 100
        absoluteValue = Math.round(absoluteValue).toFloat()
        absoluteValue /= 100


        TelemetryActionWrapper(
            mode,
            { telemetryApi.moveDOF(dimension.name, telemetryId, mode.name, (speedPercent * (absoluteValue) / 100), sessionId) },
            { telemetryApi.moveDOF(dimension.name, telemetryId, mode.name, 0f, sessionId) }
        ).start()
    }

    /**
     * Throws for an unknown camera before any field changes, so a failed init leaves earlier
     * values in place; the !! relies on hasTelemetry having just found the same key in ptzConfigs.
     */
    override fun init(cameraId: String, speedPercent: Int) {
        if (!hasTelemetry(cameraId))
            throw Exception("camera has no telemetry")

        this.speedPercent = speedPercent.toFloat()
        this.config = ptzConfigs[cameraId]!!
        this.telemetryId = config.id ?: ""
    }

    /**
     * Must run after init so the acquire uses the chosen telemetry id; the returned id replaces
     * the sentinel for every later command.
     */
    override suspend fun sessionRequest() {
        val response = telemetryApi.sessionAcquire(telemetryId, sessionPriority)
        sessionId = response.sessionId
    }

    /**
     * Both tickerFlow arguments take telemetrySessionKeepAlive in seconds, and each tick sends a
     * keepalive with the current ids; nothing is sent until the caller collects the flow.
     */
    override fun sessionUpdating(): Flow<Unit> {
        return tickerFlow(
            Constants.Timeouts.telemetrySessionKeepAlive.toDuration(DurationUnit.SECONDS),
            Constants.Timeouts.telemetrySessionKeepAlive.toDuration(DurationUnit.SECONDS)
        )
            .onEach {
                log.info("ptz session keep alive")
                telemetryApi.sessionKeepalive(telemetryId, sessionId)
            }
    }

    /**
     * The returned object reads telemetryId and sessionId when it is called, so it picks up a
     * session acquired after this getter ran.
     */
    override fun areaZoom(): Telemetry.AreaZoom? {
        return if (config.areaZoom) {
            object : Telemetry.AreaZoom {
                override suspend fun zoomArea(x: Float, y: Float, w: Float, h: Float) {
                    telemetryApi.areaZoom(telemetryId, sessionId, x, y, w, h)
                }
            }
        } else
            null
    }

    /**
     * Only focus or iris with auto support get an object; any other dimension gets null. The
     * object's auto sends its own dimension argument, not the one checked here.
     */
    override fun autoSetting(dimension: TelemetryDimension): Telemetry.AutoSetting? {
        return if (((dimension == TelemetryDimension.focus) && (config.focus.isAuto)) ||
            ((dimension == TelemetryDimension.iris) && (config.iris.isAuto))
        ) {
            object : Telemetry.AutoSetting {
                override suspend fun auto(dimension: TelemetryDimension) {
                    telemetryApi.auto(telemetryId, sessionId, dimension.name)
                }
            }
        } else
            null
    }

    override fun focus(): Telemetry.Focus? {
        return if (isFeaturePresent(config.focus)) {
            object : Telemetry.Focus {
                override suspend fun move(value: Float) {
                    this@AxxonNextTelemetry.moveDOF(
                        getMoveMode(this@AxxonNextTelemetry.config.focus),
                        TelemetryDimension.focus,
                        value
                    )
                }
            }
        } else
            null
    }

    /**
     * Lists the move feature's modes in continuous, relative, absolute order; a null move config
     * yields an empty list.
     */
    override fun getMoveModes(): MutableList<TelemetryMoveMode> {
        val modes = mutableListOf<TelemetryMoveMode>()

        if (this@AxxonNextTelemetry.config.move?.isContinous == true)
            modes.add(TelemetryMoveMode.continuous)

        if (this@AxxonNextTelemetry.config.move?.isRelative == true)
            modes.add(TelemetryMoveMode.relative)

        if (this@AxxonNextTelemetry.config.move?.isAbsolute == true)
            modes.add(TelemetryMoveMode.absolute)

        return modes
    }

    /**
     * Reported as true regardless of the camera config.
     */
    override val hasFreeMoving: Boolean
        get() = true

    /**
     * A camera has telemetry exactly when its id is a key of ptzConfigs.
     */
    override fun hasTelemetry(cameraId: String): Boolean {
        return ptzConfigs.containsKey(cameraId)
    }

    override fun iris(): Telemetry.Iris? {
        return if (isFeaturePresent(config.iris)) {
            object : Telemetry.Iris {
                override suspend fun move(value: Float) {
                    this@AxxonNextTelemetry.moveDOF(
                        getMoveMode(this@AxxonNextTelemetry.config.iris),
                        TelemetryDimension.iris,
                        value
                    )
                }
            }
        } else
            null
    }

    /**
     * Null unless config.pointMove is set.
     */
    override fun moveToPoint(): Telemetry.MoveToPoint? {
        return if (config.pointMove) {
            object : Telemetry.MoveToPoint {
                override suspend fun moveToPoint(x: Float, y: Float) {
                    telemetryApi.moveToPoint(telemetryId, sessionId, x, y)
                }
            }
        } else
            null
    }

    /**
     * Unlike moveDOF, x and y are scaled without rounding, e.g. speedPercent 50 and x 0.8 send
     * 0.4. The second wrapper call sends zero on both axes with the same mode.
     */
    override fun panTilt(): Telemetry.PanTilt? {
        return if (isFeaturePresent(config.move)) {
            object : Telemetry.PanTilt {
                override suspend fun movePanTilt(mode: TelemetryMoveMode, x: Float, y: Float) {
                    val scaledX = speedPercent * x / 100
                    val scaledY = speedPercent * y / 100
                    TelemetryActionWrapper(
                        mode,
                        {
                            telemetryApi.movePanTilt(
                                telemetryId,
                                sessionId,
                                mode.name,
                                scaledX,
                                scaledY
                            )
                        },
                        {
                            telemetryApi.movePanTilt(
                                telemetryId,
                                sessionId,
                                mode.name,
                                0f,
                                0f
                            )
                        }
                    ).start()
                }
            }
        } else
            null
    }

    /**
     * Not gated by any capability flag; it uses the current session id.
     */
    override suspend fun presetGo(presetId: Int) {
        telemetryApi.presetGo(telemetryId, sessionId, presetId)
    }

    /**
     * Always returns an object, never null, whatever the camera config.
     */
    override fun presetManagement(): Telemetry.PresetManagement {
        return object : Telemetry.PresetManagement {
            override suspend fun presetRemove(presetId: Int) {
                telemetryApi.presetRemove(telemetryId, sessionId, presetId)
            }

            override suspend fun presetSet(presetId: Int, label: String) {
                telemetryApi.presetSet(telemetryId, sessionId, presetId, label)
            }
        }
    }

    /**
     * Looks presets up by telemetry id alone; no session id is sent.
     */
    override suspend fun presets(): Map<Int, String>? {
        return telemetryApi.presetInfo(this.telemetryId)
    }

    /**
     * Follows the same path as focus and iris, with the mode chosen from config.zoom.
     */
    override fun zoom(): Telemetry.Zoom? {
        return if (isFeaturePresent(config.zoom)) {
            object : Telemetry.Zoom {
                override suspend fun move(value: Float) {
                    this@AxxonNextTelemetry.moveDOF(
                        getMoveMode(this@AxxonNextTelemetry.config.zoom),
                        TelemetryDimension.zoom,
                        value
                    )
                }
            }
        } else
            null
    }
}
