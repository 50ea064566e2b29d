/*
 * Implements the app's direct client for an AxxonNext server on top of AxxonNextApi. One OkHttp
 * and Retrofit stack adds the server's Basic auth header to every request, and each service
 * interface is created once and either handed to a helper (configuration, events, alerts, arming,
 * telemetry) or wrapped by an inner class. connect must run first: it fetches the version, which
 * sets server.version for the version checks of macros and batch statistics, and then loads the
 * configuration that groups() needs. Camera, storage and source ids go out through
 * StringUtils.withHosts and times as server time strings, while answers come back through
 * trimHosts and dateUtc.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.Constants
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.websockets.WSChannelAxxonNextEvents
import com.pelrafen.model.Bounds
import com.pelrafen.model.Event
import com.pelrafen.model.MacroAction
import com.pelrafen.model.Server
import com.pelrafen.model.ServerKind
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.CameraState
import com.pelrafen.model.axxonnext.SearchEvent
import com.pelrafen.model.axxonnext.state_events.StateEvent
import com.pelrafen.model.push.PushClear
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushSnooze
import com.pelrafen.model.push.PushTest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.flow
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.InputStream
import java.util.concurrent.TimeUnit

/** The client of an AxxonNext server (Basic auth with the server's user). */
class AxxonNextClient(override val server: Server, showCamerasId: Boolean = true) : IClientBuilder.DirectClient {

    /** The range of a history request in server time strings. */
    class TimeHolder(server: Server, beginTime: Long, endTime: Long) {
        /**
         * Both strings are computed once, when the holder is made, from epoch times.
         */
        val from = AxxonNextDateTime(beginTime).toServerTimeString()
        val to = AxxonNextDateTime(endTime).toServerTimeString()
    }

    /** Makes the client of a direct login. */
    class Builder : IClientBuilder {
        /**
         * The server gets id 0 and the scheme chosen by isHttps; the Long port is narrowed to Int
         * for HttpUrl.
         */
        override fun build(host: String, port: Long, username: String, password: String, isHttps: Boolean) =
            AxxonNextClient(Server(0, ServerKind.AxxonNext, url = HttpUrl.Builder().scheme(if (isHttps) "https" else "http")
                .host(host).port(port.toInt()).build(), username = username, password = password))
    }

    /**
     * Retrofit needs a base URL ending in "/". Adding an empty segment turns a path of /api into
     * /api/, so "Configuration/cameraList" resolves to /api/Configuration/cameraList instead of
     * replacing "api". server.url!! throws when the server has no URL.
     */
    private val baseUrl = server.url!!.let { if (it.encodedPath.endsWith("/")) it else it.newBuilder().addPathSegment("").build() }
    /**
     * One client serves every interface; the interceptor sets Authorization on each request,
     * replacing any value it already had, and timeouts are in seconds.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder()
            .connectTimeout(Constants.Timeouts.RestApi.Connect, TimeUnit.SECONDS)
            .readTimeout(Constants.Timeouts.RestApi.Read, TimeUnit.SECONDS)
            .writeTimeout(Constants.Timeouts.RestApi.Write, TimeUnit.SECONDS)
            .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", server.basicAuthHeader).build()) }
            .build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private val configurationApi = retrofit.create(AxxonNextApi.Configuration::class.java)
    private val statisticsApi = retrofit.create(AxxonNextApi.Statistics::class.java)
    private val archiveApi = retrofit.create(AxxonNextApi.Archive::class.java)
    private val mediaApi = retrofit.create(AxxonNextApi.Media::class.java)
    /**
     * The configuration shares configurationApi and statisticsApi with this client and gets its
     * own groups interface.
     */
    private val configuration = AxxonNextConfiguration(
        configurationApi, statisticsApi, retrofit.create(AxxonNextApi.GroupsApi::class.java), server, showCamerasId)
    /**
     * Created before channelEvents, which is given it.
     */
    private val mMediaUrl = MediaUrl()
    /**
     * The websocket lives at baseUrl plus Events/websocket and uses the same Basic header as the
     * REST calls.
     */
    private val channelEvents = WSChannelAxxonNextEvents(baseUrl, "Events/websocket", mMediaUrl, server.basicAuthHeader)
    private val mEvents = AxxonNextEvents(server, configuration, archiveApi, channelEvents)
    private val mAlerts = AxxonNextAlerts(server, retrofit.create(AxxonNextApi.Alerts::class.java), configuration)
    private val mArming = AxxonNextArming(retrofit.create(AxxonNextApi.CamerasArming::class.java), configurationApi, configuration)
    /**
     * Telemetry reads the PTZ settings held by the configuration.
     */
    private val mTelemetry = AxxonNextTelemetry(retrofit.create(AxxonNextApi.TelemetryNext::class.java), configuration.ptzConfigs)
    private val mArchive = Archive()
    private val eventsApi = retrofit.create(AxxonNextApi.Events::class.java)
    private val macrosApi = retrofit.create(AxxonNextApi.Macros::class.java)
    private val mSearch = Search(retrofit.create(AxxonNextApi.Search::class.java))
    /**
     * replay = 1 lets a collector that starts after requestCameraStates still get the latest list;
     * each new emit replaces it.
     */
    private val cameraStates = MutableSharedFlow<List<Event>>(replay = 1)

    /**
     * Only connect sets it, and only after both of its steps have finished without throwing.
     */
    override var isConnected = false
        private set

    /** Asks the version first (the configuration depends on it), then reads the configuration. */
    override suspend fun connect(forceRefresh: Boolean) {
        // Must come before configuration.connect, whose work depends on server.version.
        requestVersion()
        configuration.connect(forceRefresh)
        isConnected = true
    }

    /** Also sets server.version; a refused login throws AxxonClientException(AxAUTHORIZATION). */
    override suspend fun requestVersion(): IClientBuilder.Version = try {
        statisticsApi.version().also { server.version = it.toString() }
    } catch (e: HttpException) {
        // Only 401 is mapped; other HTTP codes are rethrown unchanged, and network errors pass
        // through because they are not caught.
        if (e.code() == 401) throw IClientBuilder.AxxonClientException(IClientBuilder.AxAPIException.AxAUTHORIZATION, cause = e)
        throw e
    }

    override suspend fun requestTime() = configuration.serverTime()

    override suspend fun requestLicenseRestrictions() = statisticsApi.licenseRestrictions()

    override fun configuration() = configuration

    override fun archive() = mArchive

    override fun events(): ClientApi.Events = mEvents

    override fun alerts() = mAlerts

    override fun arming() = mArming

    /** Throws until connect() has run. */
    override fun groups() = configuration.groups()!!

    override fun layouts() = configuration.layoutsApi

    override fun telemetry() = mTelemetry

    override fun audio(videoSourceId: String): ClientApi.Audio? = null

    override fun authentication() = object : ClientApi.Auth {
        override val header = server.basicAuthHeader
    }

    /** The user-defined macros, which servers serve from FeatureVersions.AN_MACRO_USER_DEFINED on; an older one has none. */
    override fun actions() = object : ClientApi.MacroActions {
        // A getter, so each call reads server.version as it is now, after connect has set it.
        private val served get() = server.isVersionGreaterOrEqualTo(FeatureVersions.AN_MACRO_USER_DEFINED)
        // With no macros served, execute answers false without calling the server, because &&
        // stops at served.
        override suspend fun macros() = if (!served) emptyList() else macrosApi.macros().macros.map { MacroAction(it.id, it.name) }
        override suspend fun execute(id: String) = served && macrosApi.launch(id).result
    }

    /**
     * With no archive source, the live source is used; with no storage, an empty string is sent.
     */
    override fun media(liveSourceId: String, archSourceId: String?, archStorageId: String?): ClientApi.Media =
        Media(liveSourceId, archSourceId ?: liveSourceId, archStorageId.orEmpty())

    override fun mediaUrl() = mMediaUrl

    override fun mediaExport(): ClientApi.MediaExport? = null

    override fun searchApi(): ClientApi.Search = mSearch

    override fun face(): ClientApi.Face? = null

    override fun floorPlan(): ClientApi.FloorPlan? = null

    /** The server knows a device by the id registered with postDeviceId; it has no other push calls. */
    override fun pushes() = object : ClientApi.PushNotifications {
        // Only registration reaches the server; the other push calls do nothing.
        override suspend fun register(body: PushRegistration) = configuration.postDeviceId(body.deviceId)
        override suspend fun unregister(deviceId: String) {}
        override suspend fun test(data: PushTest) {}
        override suspend fun clear(data: PushClear) {}
        override suspend fun snooze(data: PushSnooze) {}
    }

    override fun statistics(): ClientApi.Statistics = object : ClientApi.Statistics {
        /** The streams of all cameras in one request, where the server answers such a batch (else none). */
        override suspend fun streams() =
            if (!server.isVersionGreaterOrEqualTo(FeatureVersions.AN_BATCH_CAMERA_STATISTIC)) emptyList()
            else statisticsApi.statistics(configuration.cameras().flatMap { it.streams }.map(StringUtils::withHosts))
                .map { VideoStreamInfo.create(StringUtils.trimHosts(it.key), it.value) }
        override suspend fun hosts() = statisticsApi.hosts()
        override suspend fun webServer() = statisticsApi.webserver()
        override suspend fun hardware(host: String) = statisticsApi.hardware(host)
    }

    /** The states asked for, then each state event of the events websocket. */
    override fun stateEvents() = object : ClientApi.StateEvents {
        // The answer is published to cameraStates rather than returned, so collectors of
        // cameraStatesFlow receive it.
        override suspend fun requestCameraStates(request: CameraState.Request) = cameraStates.emit(eventsApi.requestCameraStates(request))

        // Each websocket state event is wrapped as a one-element list, so both sources emit the
        // same List<Event> type.
        override fun cameraStatesFlow() = merge(cameraStates, channelEvents.listen().filter { it is StateEvent }.map { listOf(it) })
    }

    /**
     * Always throws, so callers must not expect an icon from this server type.
     */
    override suspend fun favicon(): InputStream = throw UnsupportedOperationException("AxxonNext servers have no icon")

    override suspend fun getFrames(
        archiveCameraId: String,
        interval: TimeInterval,
        step: Long,
        filterData: Map<String, String>,
        storageId: String,
    ): AxxonNextDateTime {
        // For example, an interval of 10:00 to 11:00 is sent as two server time strings along with
        // step and the extra filter parameters.
        val holder = TimeHolder(server, interval.begin, interval.end)
        val frame = archiveApi.frames(StringUtils.withHosts(archiveCameraId), StringUtils.withHosts(storageId),
            holder.from, holder.to, step, filterData)
        // The first frame's begin is the answer; a null begin means nothing was recorded and
        // throws.
        return AxxonNextDateTime(frame.begin ?: throw NoSuchElementException("no recording in $interval"))
    }

    inner class Archive : ClientApi.Archive {
        override suspend fun calendar(camId: String, storageId: String): List<TimeInterval> {
            // The whole recorded depth is the range searched, so an empty depth ends the lookup
            // without a second request.
            val depth = depth(camId, storageId)
            if (depth.isEmpty()) return emptyList()
            // Intervals up to 10 000, with gaps under a day joined, are split into days; distinct
            // drops a day that two intervals share.
            return intervals(camId, depth, 10_000, ThresholdLevel.Day, storageId).intervals.flatMap { it.days() }.distinct()
        }

        /** Empty where nothing is recorded. */
        override suspend fun depth(camId: String, storageId: String): TimeInterval {
            val depth = archiveApi.depth(StringUtils.withHosts(camId), StringUtils.withHosts(storageId))
            // Either end missing or empty counts as nothing recorded.
            if (depth.begin.isNullOrEmpty() || depth.end.isNullOrEmpty()) return TimeInterval.empty()
            return TimeInterval.create(AxxonNextDateTime(depth.begin).dateUtc, AxxonNextDateTime(depth.end).dateUtc)
        }

        override suspend fun intervals(
            camId: String,
            bounds: TimeInterval,
            limit: Int,
            thresholdLevel: ThresholdLevel,
            storageId: String,
        ): TimeIntervalList {
            val holder = TimeHolder(server, bounds.begin, bounds.end)
            // thresholdLevel.seconds is sent as scale, so gaps shorter than that level come back
            // joined.
            val answer = archiveApi.intervals(StringUtils.withHosts(camId), StringUtils.withHosts(storageId),
                holder.from, holder.to, limit, thresholdLevel.seconds)
            val intervals = answer.intervals.map {
                // A missing begin or end is parsed as an empty string rather than skipped.
                TimeInterval.create(AxxonNextDateTime(it.begin.orEmpty()).dateUtc, AxxonNextDateTime(it.end.orEmpty()).dateUtc)
            }
            // The list counts as complete only when the server reports no more intervals.
            return TimeIntervalList.create(bounds, intervals, !answer.more)
        }
    }

    /** Plate and face searches over the server's archive. */
    inner class Search(private val api: AxxonNextApi.Search) : ClientApi.Search {
        override suspend fun searchPlate(timeFrom: Long, timeTo: Long, cameraId: String, plate: String): String {
            val holder = TimeHolder(server, timeFrom, timeTo)
            // An empty cameraId is sent as-is so the server searches every camera; any other id
            // gets its hosts added.
            return api.searchPlate(holder.from, holder.to, if (cameraId.isEmpty()) "" else StringUtils.withHosts(cameraId), plate).searchId
        }

        override suspend fun searchFace(timeFrom: Long, timeTo: Long, content: String, cameraIds: Set<String>, biometryThreshold: Float): String {
            val holder = TimeHolder(server, timeFrom, timeTo)
            // An empty set gives an empty list, which searches every camera; content is the base64
            // image.
            return api.searchFace(AxxonNextApi.FaceSearch(holder.from, holder.to, cameraIds.map(StringUtils::withHosts), content, biometryThreshold))
                .searchId
        }

        /**
         * Each hit is converted with its timestamp parsed; complete is passed through so the
         * caller knows when to stop polling.
         */
        override suspend fun searchResult(searchId: String, limit: Long) = api.searchResult(searchId, limit).let { result ->
            ClientApi.Search.Result(result.hits.map {
                SearchEvent(it.origin, AxxonNextDateTime(it.timestamp), it.accuracy, it.position, it.plates)
            }, result.complete)
        }
    }

    inner class Media(private val liveSourceId: String, private val archSourceId: String, private val archStorageId: String) :
        ClientApi.Media {
        /**
         * A cold flow: every collection makes a new request and emits one frame; bytes() reads the
         * whole body and closes it.
         */
        override fun frameLive(height: Int): Flow<ByteArray> = flow {
            emit(mediaApi.frameLive(StringUtils.withHosts(liveSourceId), height).bytes())
        }

        override fun frameArchive(height: Int, timestamp: Long, bounds: Bounds?): Flow<ByteArray> = flow {
            // For example, bounds of left 10, top 20, right 110 and bottom 80 become
            // "10,20,110,80"; null bounds send no crop.
            val crop = bounds?.let { "${it.left},${it.top},${it.right},${it.bottom}" }
            emit(mediaApi.frameArchive(StringUtils.withHosts(archSourceId), StringUtils.withHosts(archStorageId),
                AxxonNextDateTime(timestamp).toServerTimeString(), height, crop).bytes())
        }
    }

    inner class MediaUrl : ClientApi.MediaUrl {
        /**
         * With base /api/ this builds /api/Media/live?cameraAp=…&height=480; addPathSegments
         * splits on "/" into two segments.
         */
        override fun live(cameraId: String, height: Int): HttpUrl = baseUrl.newBuilder().addPathSegments("Media/live")
            .addQueryParameter("cameraAp", StringUtils.withHosts(cameraId)).addQueryParameter("height", "$height").build()

        /**
         * time becomes a server time string, and speed is written with Kotlin's float format, so
         * 1f is sent as "1.0".
         */
        override fun archive(cameraId: String, storageId: String, time: Long, speed: Float, height: Int): HttpUrl =
            baseUrl.newBuilder().addPathSegments("Media/archive")
                .addQueryParameter("cameraAp", StringUtils.withHosts(cameraId))
                .addQueryParameter("storageId", StringUtils.withHosts(storageId))
                .addQueryParameter("time", AxxonNextDateTime(time).toServerTimeString())
                .addQueryParameter("speed", "$speed").addQueryParameter("height", "$height").build()
    }
}
