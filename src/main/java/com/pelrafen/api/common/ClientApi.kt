/*
 * Declares the service parts a Client hands out, one nested interface each, so callers use the
 * same methods whatever the server kind. The Intellect classes in this document implement several
 * of them: IntellectArming for CamerasArming, IntellectEvents for Events, BuildingPlan for
 * FloorPlan and IntellectAuth for Auth. Search.Result and the small telemetry control interfaces
 * are the only types here beyond the parts themselves.
 */
package com.pelrafen.api.common

import com.pelrafen.api.util.websockets.ChannelEvents
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.ArmState
import com.pelrafen.model.ArmingCamera
import com.pelrafen.model.AudioFrame
import com.pelrafen.model.AudioTypedOutput
import com.pelrafen.model.Bounds
import com.pelrafen.model.Camera
import com.pelrafen.model.CameraInfo
import com.pelrafen.model.Event
import com.pelrafen.model.Group
import com.pelrafen.model.Layout
import com.pelrafen.model.MacroAction
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.HostHardware
import com.pelrafen.model.axxonnext.LicenseInfo
import com.pelrafen.model.axxonnext.SearchEvent
import com.pelrafen.model.axxonnext.WebServerStatistics
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateRest
import com.pelrafen.model.axxonnext.alerts.RaiseAlertResponse
import com.pelrafen.model.axxonnext.permissions.GlobalPermissions
import com.pelrafen.model.intellect.IntellectAction
import com.pelrafen.model.intellect.PersonDetail
import com.pelrafen.model.intellect.map.Floor
import com.pelrafen.model.push.PushClear
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushSnooze
import com.pelrafen.model.push.PushTest
import kotlinx.coroutines.flow.Flow
import okhttp3.HttpUrl
import okhttp3.ResponseBody

/** The parts of a Client. */
interface ClientApi {

    interface Configuration {
        /** Reads the cameras and the rest of the configuration; noCache asks the server past its caches. */
        suspend fun connect(noCache: Boolean)
        /** Enabled cameras only. */
        fun cameras(): List<Camera>
        fun camerasAll(): List<Camera>
        /** Throws NoSuchElementException for an unknown id. */
        fun cameraById(cameraId: String): Camera
        fun cameraInfo(cameraId: String): CameraInfo?
        fun getNameById(id: String): String
        fun license(): LicenseInfo
        fun permission(): GlobalPermissions
        suspend fun personDetails(): List<PersonDetail>
        suspend fun postDeviceId(deviceId: String)
        /** The server's clock, epoch ms. */
        suspend fun serverTime(): Long
        suspend fun streams(cameraId: String): List<VideoStreamInfo>
    }

    interface Archive {
        /** The days that hold recordings. */
        suspend fun calendar(camId: String, storageId: String): List<TimeInterval>
        suspend fun depth(camId: String, storageId: String): TimeInterval
        /**
         * thresholdLevel is a ThresholdLevel, whose seconds give the length of one timeline unit,
         * and limit caps how many intervals are asked for.
         */
        suspend fun intervals(camId: String, bounds: TimeInterval, limit: Int, thresholdLevel: ThresholdLevel, storageId: String): TimeIntervalList
    }

    interface Events {
        /**
         * In IntellectEvents a non-null detectorId replaces videoSourceId as the object filter,
         * and empty strings ask for everything.
         */
        suspend fun detectors(
            beginTime: Long, endTime: Long, offset: Int, count: Int,
            videoSourceId: String, eventType: String, detectorId: String? = null,
        ): List<AlarmEvent>
        /**
         * Nullable for servers without an events channel, but IntellectEvents always returns its
         * client's.
         */
        fun eventsChannel(): ChannelEvents?
        fun autoStream(): Flow<Event>
        /** The audit log: what the server's users did in beginTime..endTime, newest first; empty where it keeps none. */
        suspend fun audit(beginTime: Long, endTime: Long, offset: Int, count: Int): List<AlarmEvent> = emptyList()
    }

    interface Alerts {
        fun alerts(camId: String, beginTime: Long, endTime: Long, offset: Int, count: Int): Flow<List<AlarmEvent>>
        fun batchGetActiveAlerts(): Flow<List<Alert>>
        fun getActiveAlerts(cameraId: String): Flow<List<Alert>>
        suspend fun raiseAlert(cameraId: String): RaiseAlertResponse
        /**
         * beginAlert, continueAlert, cancelAlert and completeAlert take the alertId of a raised
         * alert and answer whether the step succeeded.
         */
        suspend fun beginAlert(cameraId: String, alertId: String): Boolean
        suspend fun continueAlert(cameraId: String, alertId: String): Boolean
        suspend fun cancelAlert(cameraId: String, alertId: String): Boolean
        suspend fun completeAlert(cameraId: String, alertId: String, alertState: AlertStateRest): Boolean
    }

    interface CamerasArming {
        suspend fun armingStates(): List<ArmingCamera>
        /**
         * IntellectArming uses cameraAp as the object id of the action and returns whether the
         * HTTP response was successful.
         */
        suspend fun setArmState(cameraAp: String, state: ArmState): Boolean
    }

    interface Groups {
        suspend fun groups(noCache: Boolean = false): List<Group>
        /**
         * A GroupsCommon subclass can answer this and getGroupsContainsCamera from its two maps,
         * one for each direction.
         */
        suspend fun getCamerasOfGroup(groupId: String): List<Camera>
        suspend fun getGroupsContainsCamera(cameraId: String): List<Group>
    }

    interface LayoutsApi {
        suspend fun layouts(noCache: Boolean = false): List<Layout>
        suspend fun camerasOfLayout(layoutId: String): List<String>
    }

    interface Telemetry {
        val hasFreeMoving: Boolean
        fun hasTelemetry(cameraId: String): Boolean
        /** Throws where the camera has no telemetry. */
        fun init(cameraId: String, speedPercent: Int)
        suspend fun sessionRequest()
        /** Keeps the session alive while collected. */
        fun sessionUpdating(): Flow<Unit>
        /**
         * TelemetryActionWrapper stops a continuous move by itself after CONTINUOUS_STEP_MS, while
         * relative and absolute moves get no stop call from it.
         */
        fun getMoveModes(): MutableList<TelemetryMoveMode>
        /**
         * These getters return null for a control the camera lacks, so each capability is tested
         * with a null check before use.
         */
        fun panTilt(): PanTilt?
        fun zoom(): Zoom?
        fun focus(): Focus?
        fun iris(): Iris?
        fun autoSetting(dimension: TelemetryDimension): AutoSetting?
        fun areaZoom(): AreaZoom?
        fun moveToPoint(): MoveToPoint?
        suspend fun presets(): Map<Int, String>?
        suspend fun presetGo(presetId: Int)
        fun presetManagement(): PresetManagement?

        interface PanTilt { suspend fun movePanTilt(mode: TelemetryMoveMode, x: Float, y: Float) }
        interface Zoom { suspend fun move(value: Float) }
        interface Focus { suspend fun move(value: Float) }
        interface Iris { suspend fun move(value: Float) }
        interface AutoSetting { suspend fun auto(dimension: TelemetryDimension) }
        interface AreaZoom { suspend fun zoomArea(x: Float, y: Float, w: Float, h: Float) }
        interface MoveToPoint { suspend fun moveToPoint(x: Float, y: Float) }
        interface PresetManagement {
            suspend fun presetSet(presetId: Int, label: String)
            suspend fun presetRemove(presetId: Int)
        }
    }

    interface Audio {
        /** The microphone and speaker of the camera, null where it has none. */
        fun microphone(): String?
        fun speaker(): String?
        fun audioInLive(micId: String): Flow<AudioFrame>
        /**
         * beginTime and endTime are epoch ms, and AudioInArcSource turns them into
         * IntellectDateTime for the request.
         */
        fun audioInArc(micId: String, beginTime: Long, endTime: Long): Flow<AudioFrame>
        /**
         * Carries the server's answer bodies, and AudioOutSource emits one body each time its flow
         * is collected.
         */
        fun audioOut(speakerId: String, audioTypedOutput: AudioTypedOutput): Flow<ResponseBody>
        suspend fun audioStop(micId: String)
    }

    /**
     * IntellectAuth reads this value from its client on each access, so it follows the client's
     * current authHeader.
     */
    interface Auth {
        /** The Authorization header value for media requests. */
        val header: String
    }

    /** JPEG frames of a camera. */
    interface Media {
        fun frameLive(height: Int): Flow<ByteArray>
        /**
         * bounds may be null, and the Intellect service sends it as an optional text query
         * parameter.
         */
        fun frameArchive(height: Int, timestamp: Long, bounds: Bounds?): Flow<ByteArray>
    }

    interface ObjectActions {
        suspend fun getActions(objectId: String): List<IntellectAction>
        /**
         * IntellectApi.Actions.executeAction takes the same object id and action text plus an
         * extra argument.
         */
        suspend fun executeAction(objectId: String, action: String): Boolean
    }

    interface PushNotifications {
        suspend fun register(body: PushRegistration)
        suspend fun unregister(deviceId: String)
        suspend fun test(data: PushTest)
        suspend fun clear(data: PushClear)
        suspend fun snooze(data: PushSnooze)
    }

    /** Archive searches; each start answers the id of the search whose results are fetched later. */
    interface Search {
        suspend fun searchPlate(timeFrom: Long, timeTo: Long, cameraId: String, plate: String): String
        suspend fun searchFace(timeFrom: Long, timeTo: Long, content: String, cameraIds: Set<String>, biometryThreshold: Float): String
        /** The hits of a search found so far, at most limit of them, and whether it has ended. */
        suspend fun searchResult(searchId: String, limit: Long): Result

        /**
         * complete false means the search is still running, so searchResult is asked again with
         * the same id.
         */
        class Result(val events: List<SearchEvent>, val complete: Boolean)
    }

    interface FloorPlan {
        /**
         * BuildingPlan's flow fetches the plans once for each collection and emits a single list.
         */
        fun plans(): Flow<List<Floor>>
        /** The image (PNG or JPEG) the points of the floor are placed on. */
        suspend fun image(floorId: String): ByteArray
    }

    interface StateEvents {
        suspend fun requestCameraStates(request: CameraState.Request)
        fun cameraStatesFlow(): Flow<List<Event>>
    }

    /** The video streams of a camera (MJPEG over HTTP), to be opened with authentication().header. */
    interface MediaUrl {
        /** Frames height px high; 0: as the source sends them. */
        fun live(cameraId: String, height: Int = 0): HttpUrl
        /** The recording from time on, at speed. */
        fun archive(cameraId: String, storageId: String, time: Long, speed: Float = 1f, height: Int = 0): HttpUrl
    }

    /**
     * Has no members, so it serves only as a marker.
     */
    interface MediaExport

    /** The macros of the server, run by id. */
    interface MacroActions {
        suspend fun macros(): List<MacroAction>
        /**
         * Takes the id of one of the macros() entries, and true means the server ran it.
         */
        suspend fun execute(id: String): Boolean
    }

    /** A server's own figures: its cameras' streams (statistics screen), hosts, traffic and load (server information). */
    interface Statistics {
        /** The video streams of the cameras with their statistics. */
        suspend fun streams(): List<VideoStreamInfo>
        suspend fun hosts(): List<String>
        suspend fun webServer(): WebServerStatistics
        /**
         * host is one of the names hosts() returns.
         */
        suspend fun hardware(host: String): HostHardware
    }

    /** Sends the server a scanned barcode with the user's tags. */
    interface Barcode {
        suspend fun send(code: String, tags: String): Boolean
    }

    /**
     * Declares no members.
     */
    interface Face
}
