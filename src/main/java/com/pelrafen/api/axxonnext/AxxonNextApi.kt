/*
 * Declares the REST surface of an AxxonNext server as Retrofit suspend interfaces, one per server
 * service, together with the request and response classes Gson maps to and from JSON.
 * AxxonNextClient builds every interface from one Retrofit instance whose base URL ends in "/", so
 * these relative routes resolve under the server's own path. Every response class gives each
 * property a default, so Kotlin generates a no-argument constructor that Gson uses, and a field
 * missing from the JSON keeps its default instead of becoming null. Routes that answer
 * ResponseBody hand the raw bytes to the caller, which must read and close them.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.an3.model.axxonnext.arming.ChangeArmStateRequest
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.model.Bounds
import com.pelrafen.model.Group
import com.pelrafen.model.axxonnext.AxxonNextAlarmEvent
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.axxonnext.CameraList
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.GrpcAuthenticateRequest
import com.pelrafen.model.axxonnext.HostHardware
import com.pelrafen.model.axxonnext.LicenseInfo
import com.pelrafen.model.axxonnext.Statistic
import com.pelrafen.model.axxonnext.WebServerStatistics
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.BatchGetActiveAlertsRequest
import com.pelrafen.model.axxonnext.alerts.BeginAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.CancelAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.CompleteAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.ContinueAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.GetActiveAlertsRequest
import com.pelrafen.model.axxonnext.alerts.RaiseAlertRequest
import com.pelrafen.model.axxonnext.alerts.RaiseAlertResponse
import com.pelrafen.model.axxonnext.permissions.GlobalPermissions
import com.pelrafen.model.axxonnext.state_events.DeviceStateEvent
import com.google.gson.annotations.SerializedName
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The Retrofit services of an AxxonNext server. Each route is named "<service>/<method>"; times are server time
 * strings (AxxonNextDateTime.toServerTimeString); cacheControl is "no-cache" or null.
 */
interface AxxonNextApi {

    /**
     * Cameras, permissions, detectors, layouts and the device registration of the server's
     * configuration.
     */
    interface Configuration {
        /**
         * A null cacheControl leaves the header out, because Retrofit skips null header values;
         * "no-cache" asks for a fresh list.
         */
        @GET("Configuration/cameraList")
        suspend fun cameraList(
            @Query("filter") filter: String,
            @Query("groupId") groupId: String,
            @Query("limit") limit: Int,
            @Header("Cache-Control") cacheControl: String?,
        ): CameraList

        /**
         * Decoded into Permissions, whose map is empty when the answer has no list field.
         */
        @GET("Configuration/permissions")
        suspend fun permissions(): Permissions

        /**
         * The detectors of the one device given by deviceId, decoded into Detectors.
         */
        @GET("Configuration/detectors")
        suspend fun detectors(@Query("deviceId") deviceId: String): Detectors

        /**
         * Returns nothing, so only the HTTP status counts: a non-2xx answer throws HttpException.
         */
        @POST("Configuration/auth2")
        suspend fun auth2(@Query("username") username: String, @Query("deviceId") deviceId: String, @Body request: GrpcAuthenticateRequest)

        /**
         * Layouts in the older schema, with camelCase keys as in LayoutV0.
         */
        @GET("Configuration/layoutsV0")
        suspend fun layoutsV0(@Header("Cache-Control") cacheControl: String?): List<LayoutV0>

        /**
         * Layouts in the newer schema, with snake_case keys as in LayoutsV1.
         */
        @GET("Configuration/layoutsV1")
        suspend fun layoutsV1(@Header("Cache-Control") cacheControl: String?): LayoutsV1
    }

    /**
     * Server version, license, hosts, web server and stream statistics.
     */
    interface Statistics {
        /**
         * AxxonNextClient calls this first on connect, both to check the login and to set
         * server.version.
         */
        @GET("Statistics/version")
        suspend fun version(): IClientBuilder.Version

        @GET("Statistics/license")
        suspend fun license(): LicenseInfo

        /**
         * Nullable, because a JSON null body decodes to null rather than to an empty list.
         */
        @GET("Statistics/licenseRestrictions")
        suspend fun licenseRestrictions(): List<IClientBuilder.LicenseStatus>?

        @GET("Statistics/hosts")
        suspend fun hosts(): List<String>

        /**
         * Decoded into WebServer, whose time field is parsed on access.
         */
        @GET("Statistics/webserver")
        suspend fun webserver(): WebServer

        @GET("Statistics/videoSource")
        suspend fun videoSource(@Query("streamId") streamId: String): Statistic

        /**
         * Retrofit repeats a List query once per element, so streams a and b are sent as
         * streams=a&streams=b; the answer is keyed by stream id.
         */
        @GET("Statistics/statistics")
        suspend fun statistics(@Query("streams") streams: List<String>): Map<String, Statistic>

        /**
         * host is one of the names answered by hosts().
         */
        @GET("Statistics/hardware")
        suspend fun hardware(@Query("host") host: String): HostHardware
    }

    /**
     * The whole group tree comes back as its single root Group.
     */
    interface GroupsApi {
        @GET("GroupsApi/tree")
        suspend fun tree(@Header("Cache-Control") cacheControl: String?): Group
    }

    /**
     * Alarm history and the review life cycle of active alerts.
     */
    interface Alerts {
        /**
         * Pages through every camera's alarms with offset and count between the server time
         * strings from and to.
         */
        @GET("Alerts/eventsAlertsAll")
        suspend fun eventsAlertsAll(@Query("from") from: String, @Query("to") to: String, @Query("offset") offset: Int, @Query("count") count: Int): AlarmEvents

        /**
         * The same paging as eventsAlertsAll, but limited to the one camera cameraAp.
         */
        @GET("Alerts/eventsAlerts")
        suspend fun eventsAlerts(
            @Query("cameraAp") cameraAp: String,
            @Query("from") from: String,
            @Query("to") to: String,
            @Query("offset") offset: Int,
            @Query("count") count: Int,
        ): AlarmEvents

        @Streaming
        @POST("Alerts/batchGetActiveAlerts")
        suspend fun batchGetActiveAlerts(@Body body: BatchGetActiveAlertsRequest): ResponseBody

        /**
         * begin, continue, cancel and complete share Result; a missing result field decodes as
         * false.
         */
        @POST("Alerts/beginAlert")
        suspend fun beginAlert(@Body body: BeginAlertReviewRequest): Result

        @POST("Alerts/cancelAlert")
        suspend fun cancelAlert(@Body body: CancelAlertReviewRequest): Result

        @POST("Alerts/completeAlert")
        suspend fun completeAlert(@Body body: CompleteAlertReviewRequest): Result

        @POST("Alerts/continueAlert")
        suspend fun continueAlert(@Body body: ContinueAlertReviewRequest): Result

        /**
         * Wraps the alerts in ActiveAlerts, which is empty when the field is absent.
         */
        @POST("Alerts/getActiveAlerts")
        suspend fun getActiveAlerts(@Body body: GetActiveAlertsRequest): ActiveAlerts

        /**
         * Raises a new alert from the fields of RaiseAlertRequest.
         */
        @POST("Alerts/raiseAlert")
        suspend fun raiseAlert(@Body body: RaiseAlertRequest): RaiseAlertResponse
    }

    /**
     * Reading and changing the arm state of cameras.
     */
    interface CamerasArming {
        /**
         * Streamed like batchGetActiveAlerts; the caller parses the raw body and closes it.
         */
        @Streaming
        @GET("CamerasArming/domainCameras")
        suspend fun domainCameras(): ResponseBody

        /**
         * The outcome is grpcErrorCode, which decodes as 0 when the answer omits it.
         */
        @POST("CamerasArming/setArmState")
        suspend fun setArmState(@Body request: ChangeArmStateRequest): GrpcResult
    }

    /**
     * Detector and audit events, recorded intervals, archive depth and frame lookup.
     */
    interface Archive {
        /**
         * A null detectorId drops the parameter, since Retrofit skips null query values.
         */
        @GET("Archive/eventsDetectorsAll")
        suspend fun eventsDetectorsAll(
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("pageLimit") pageLimit: Int,
            @Query("pageOffset") pageOffset: Int,
            @Query("eventType") eventType: String,
            @Query("detectorId") detectorId: String?,
        ): DetectorEvents

        /**
         * Audit log entries between beginTime and endTime, paged by pageLimit and pageOffset.
         */
        @GET("Archive/eventsAudit")
        suspend fun eventsAudit(
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("pageLimit") pageLimit: Int,
            @Query("pageOffset") pageOffset: Int,
        ): AuditEvents

        /**
         * Like eventsDetectorsAll, limited to the sources named in the single string videoSources.
         */
        @GET("Archive/eventsDetectors")
        suspend fun eventsDetectors(
            @Query("videoSources") videoSources: String,
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("pageLimit") pageLimit: Int,
            @Query("pageOffset") pageOffset: Int,
            @Query("eventType") eventType: String,
            @Query("detectorId") detectorId: String?,
        ): DetectorEvents

        /** Recorded intervals within beginTime..endTime, newest first, at most limit; gaps under scale seconds joined. */
        @GET("Archive/intervals")
        suspend fun intervals(
            @Query("cameraAp") cameraAp: String,
            @Query("storageId") storageId: String,
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("limit") limit: Int,
            @Query("scale") scale: Long,
        ): Intervals

        /**
         * begin and end are null or empty when the camera has no recording, which the client turns
         * into an empty interval.
         */
        @GET("Archive/depth")
        suspend fun depth(@Query("cameraAp") cameraAp: String, @Query("storageId") storageId: String): Interval

        /** The start (begin) of the recording nearest to beginTime toward endTime; none: empty. */
        @GET("Archive/frames")
        suspend fun frames(
            @Query("cameraAp") cameraAp: String,
            @Query("storageId") storageId: String,
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("step") step: Long,
            @QueryMap filter: Map<String, String>,
        ): Interval
    }

    /**
     * Every move, preset and auto call takes the sessionId answered by sessionAcquire, so a
     * session must be acquired first.
     */
    interface TelemetryNext {
        /**
         * A missing sessionId in the answer decodes as Session's default of -1.
         */
        @POST("TelemetryNext/sessionAcquire")
        suspend fun sessionAcquire(@Query("telemetryId") telemetryId: String, @Query("priority") priority: Int): Session

        @POST("TelemetryNext/sessionKeepalive")
        suspend fun sessionKeepalive(@Query("telemetryId") telemetryId: String, @Query("sessionId") sessionId: Int)

        /**
         * dimension and mode are sent as plain strings, as the caller gives them.
         */
        @POST("TelemetryNext/moveDOF")
        suspend fun moveDOF(
            @Query("dimension") dimension: String,
            @Query("telemetryId") telemetryId: String,
            @Query("mode") mode: String,
            @Query("value") value: Float,
            @Query("sessionId") sessionId: Int,
        )

        /**
         * Moves pan and tilt together in one call, with the same session as moveDOF.
         */
        @POST("TelemetryNext/movePanTilt")
        suspend fun movePanTilt(
            @Query("telemetryId") telemetryId: String,
            @Query("sessionId") sessionId: Int,
            @Query("mode") mode: String,
            @Query("pan") pan: Float,
            @Query("tilt") tilt: Float,
        )

        /**
         * x, y, w and h give the area to zoom into, as floats.
         */
        @POST("TelemetryNext/areaZoom")
        suspend fun areaZoom(
            @Query("telemetryId") telemetryId: String,
            @Query("sessionId") sessionId: Int,
            @Query("x") x: Float,
            @Query("y") y: Float,
            @Query("w") w: Float,
            @Query("h") h: Float,
        )

        /**
         * Centres the camera on the point x, y.
         */
        @POST("TelemetryNext/moveToPoint")
        suspend fun moveToPoint(@Query("telemetryId") telemetryId: String, @Query("sessionId") sessionId: Int, @Query("x") x: Float, @Query("y") y: Float)

        /**
         * Runs the automatic mode of one dimension.
         */
        @POST("TelemetryNext/auto")
        suspend fun auto(@Query("telemetryId") telemetryId: String, @Query("sessionId") sessionId: Int, @Query("dimension") dimension: String)

        /**
         * Moves to a stored preset by its numeric id.
         */
        @POST("TelemetryNext/presetGo")
        suspend fun presetGo(@Query("telemetryId") telemetryId: String, @Query("sessionId") sessionId: Int, @Query("presetId") presetId: Int)

        /**
         * Stores the current position under presetId with the text label.
         */
        @POST("TelemetryNext/presetSet")
        suspend fun presetSet(
            @Query("telemetryId") telemetryId: String,
            @Query("sessionId") sessionId: Int,
            @Query("presetId") presetId: Int,
            @Query("label") label: String,
        )

        /**
         * Removes the preset with that id.
         */
        @POST("TelemetryNext/presetRemove")
        suspend fun presetRemove(@Query("telemetryId") telemetryId: String, @Query("sessionId") sessionId: Int, @Query("presetId") presetId: Int)

        /**
         * Maps preset id to label; Gson turns the JSON object's string keys into Int, and a JSON
         * null answer gives null.
         */
        @GET("TelemetryNext/presetInfo")
        suspend fun presetInfo(@Query("telemetryId") telemetryId: String): Map<Int, String>?
    }

    /**
     * Camera states on demand; later changes arrive over the websocket instead.
     */
    interface Events {
        /** The online state of each camera asked for; later changes come over the events websocket. */
        @POST("Events/requestCameraStates")
        suspend fun requestCameraStates(@Body request: CameraState.Request): List<DeviceStateEvent>
    }

    /** JPEG snapshots; the MJPEG streams are Media/live and Media/archive (AxxonNextClient.MediaUrl). */
    interface Media {
        /**
         * One JPEG of the live picture at the given height, as a raw body.
         */
        @GET("Media/frameLive")
        suspend fun frameLive(@Query("cameraAp") cameraAp: String, @Query("height") height: Int): ResponseBody

        /**
         * A null bounds drops the parameter; AxxonNextClient sends it as "left,top,right,bottom".
         */
        @GET("Media/frameArchive")
        suspend fun frameArchive(
            @Query("cameraAp") cameraAp: String,
            @Query("storageId") storageId: String,
            @Query("time") time: String,
            @Query("height") height: Int,
            @Query("bounds") bounds: String?,
        ): ResponseBody
    }

    /** Archive searches: each start answers a search id, whose hits searchResult gives until it is complete. */
    interface Search {
        /** An empty cameraAp searches every camera; plate may hold the wildcards * and ?. */
        @POST("Search/searchPlate")
        suspend fun searchPlate(
            @Query("beginTime") beginTime: String,
            @Query("endTime") endTime: String,
            @Query("cameraAp") cameraAp: String,
            @Query("plate") plate: String,
        ): SearchStarted

        /**
         * The search parameters go as the JSON body FaceSearch, not as query values.
         */
        @POST("Search/searchFace")
        suspend fun searchFace(@Body request: FaceSearch): SearchStarted

        /**
         * Polled with the id from a search start, at most limit hits per call.
         */
        @GET("Search/searchResult")
        suspend fun searchResult(@Query("searchId") searchId: String, @Query("limit") limit: Long): SearchResult
    }

    /** The user-defined macros of the server. */
    interface Macros {
        /**
         * Decoded into MacroList, which is empty when the field is absent.
         */
        @GET("Macros/macros")
        suspend fun macros(): MacroList

        /**
         * Result.result tells whether the launch succeeded, and is false when the field is absent.
         */
        @POST("Macros/launch")
        suspend fun launch(@Query("macroId") macroId: String): Result
    }

    /**
     * Keyed by string, with an empty map when the answer has no list.
     */
    class Permissions(val list: Map<String, GlobalPermissions> = emptyMap())
    /**
     * Each detector has a name and a type, both empty when missing.
     */
    class Detectors(val detectors: List<Detector> = emptyList()) {
        class Detector(val name: String = "", val type: String = "")
    }

    /**
     * Has no fields, so any JSON object maps to an empty instance; toDewarpState returns the
     * receiver itself.
     */
    class DigitalZoomInfo {
        fun toDewarpState() = this
    }

    /**
     * cells is keyed by string; each cell names its camera in cameraAdapter.
     */
    class LayoutV0(val layoutId: String = "", val displayName: String = "", val cells: Map<String, Cell> = emptyMap()) {
        class Cell(val cameraAdapter: String = "", val videoParameters: VideoParameters = VideoParameters())
        class VideoParameters(val defaultDigitalZoomInfo: ZoomInfo = ZoomInfo())
        class ZoomInfo(val dewarpEnabled: Boolean = false, val digitalZoomInfo: DigitalZoomInfo = DigitalZoomInfo())
    }

    /**
     * The snake_case property names must equal the JSON keys, since Gson matches field names as
     * they are.
     */
    class LayoutsV1(val items: List<Item> = emptyList()) {
        data class Item(val layout: Layout = Layout())
        class Layout(val id: String = "", val display_name: String = "", val cells: Map<String, Cell> = emptyMap())
        class Cell(val camera_ap: String = "", val video_parameters: VideoParameters = VideoParameters())
        class VideoParameters(val default_zoom_info: ZoomInfo = ZoomInfo())
        class ZoomInfo(val dewarpEnabled: Boolean = false, val digital_zoom_info: DigitalZoomInfo = DigitalZoomInfo())
    }

    class WebServer(@SerializedName("time") private val serverTime: String = "") : WebServerStatistics() {
        /**
         * The getter has no backing field, so a new AxxonNextDateTime is parsed on every access.
         */
        val time get() = AxxonNextDateTime(serverTime)
    }

    /**
     * Alarm events, empty when the answer has none.
     */
    class AlarmEvents(val events: List<AxxonNextAlarmEvent> = emptyList())
    class DetectorEvents(val events: List<AxxonNextDetectorEvent> = emptyList())
    /** An entry of the audit log: who did what (action, on target) when. */
    class AuditEvent(val timestamp: String = "", val user: String = "", val action: String = "", val target: String = "")
    /**
     * Audit events, empty when the answer has none.
     */
    class AuditEvents(val events: List<AuditEvent> = emptyList())
    /**
     * Active alerts, empty when the answer has none.
     */
    class ActiveAlerts(val alerts: List<Alert> = emptyList())
    /**
     * false whenever the answer omits result.
     */
    class Result(val result: Boolean = false)
    /**
     * 0 whenever the answer omits grpcErrorCode.
     */
    class GrpcResult(val grpcErrorCode: Int = 0)
    /**
     * -1 marks an answer without a session id.
     */
    class Session(val sessionId: Int = -1)
    /** image: the face (JPEG or PNG) in base64; no cameraAps searches every camera. */
    class FaceSearch(val beginTime: String, val endTime: String, val cameraAps: List<String>, val image: String, val threshold: Float)
    /**
     * An empty searchId means the answer carried none.
     */
    class SearchStarted(val searchId: String = "")
    /**
     * complete stays false until the server says the search has ended, so a poller keeps calling
     * searchResult until it turns true.
     */
    class SearchResult(val hits: List<Hit> = emptyList(), val complete: Boolean = false) {
        class Hit(val origin: String = "", val timestamp: String = "", val accuracy: Float = 0f, val position: Bounds = Bounds(),
                  val plates: List<String> = emptyList())
    }
    class MacroList(val macros: List<Macro> = emptyList()) {
        class Macro(val id: String = "", val name: String = "")
    }
    /**
     * null where the server gave no time; callers check for null or empty before parsing.
     */
    class Interval(val begin: String? = null, val end: String? = null)
    /**
     * more is true when the server has more intervals than it sent; AxxonNextClient passes !more
     * as completeness.
     */
    class Intervals(val intervals: List<Interval> = emptyList(), val more: Boolean = false)
}
