/*
 * Adapts an Intellect server to the common client API, building JSON, XML and plain HTTP services
 * from ApiServiceFactory and handing them to the sub-APIs it returns. connect() runs
 * Configuration.connectInternal, which downloads the server's object list, moves location text out
 * of names, records linked objects, may create a face client, and rebuilds groups, monitors and
 * the auto client. Most later lookups read that shared objects list: cameras, audio devices,
 * streaming ports, alarm names and the connected flag. Until a connect succeeds the list is empty,
 * those lookups find nothing, and groups() throws. Several optional APIs return null for this
 * server kind.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.axxonnext.FeatureVersions
import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.api.util.ApiServiceFactory
import com.pelrafen.api.util.LocationParser
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.AudioFrame
import com.pelrafen.model.AudioTypedOutput
import com.pelrafen.model.Camera
import com.pelrafen.model.CameraInfo
import com.pelrafen.model.Location
import com.pelrafen.model.Server
import com.pelrafen.model.ServerKind
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.archive.TimeIntervalList
import com.pelrafen.model.axxonnext.CameraList
import com.pelrafen.model.axxonnext.CameraSortFunctions
import com.pelrafen.model.axxonnext.LicenseInfo
import com.pelrafen.model.axxonnext.Statistic
import com.pelrafen.model.axxonnext.permissions.GlobalPermissions
import com.pelrafen.model.intellect.Entity
import com.pelrafen.model.intellect.IntellectAction
import com.pelrafen.model.intellect.IntellectDateTime
import com.pelrafen.model.intellect.IntellectEvent
import com.pelrafen.model.intellect.PersonDetail
import com.pelrafen.model.push.PushClear
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushSnooze
import com.pelrafen.model.push.PushTest

import java.io.InputStream
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.logging.Logger

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.map

import okhttp3.HttpUrl
import okhttp3.ResponseBody

/**
 * showCamerasId decides whether camera names built in Configuration.cameras get the external id as
 * a prefix.
 */
class IntellectClient(
    override val server: Server,
    val apiServiceFactory: ApiServiceFactory,
    private val showCamerasId: Boolean
) : IClientBuilder.DirectClient, IntellectTelemetry.ObjectsOwner {
    /**
     * Configuration, Actions, Barcode, Push and Events answer JSON; Archive, Telemetry and Audio
     * answer XML; building-plan media uses the plain service.
     */
    private val intellectConfigurationApi = apiServiceFactory.createJsonService(IntellectApi.Configuration::class.java)
    private val intellectActionsApi = apiServiceFactory.createJsonService(IntellectApi.Actions::class.java)
    private val intellectArchiveApi = apiServiceFactory.createXmlService(IntellectApi.Archive::class.java)
    private val intellectTelemetryApi = apiServiceFactory.createXmlService(IntellectApi.TelemetryIntl::class.java)
    internal val intellectAudioApi = apiServiceFactory.createXmlService(IntellectApi.Audio::class.java)
    private val intellectBarcodeApi = apiServiceFactory.createJsonService(IntellectApi.Barcode::class.java)
    private val intellectPushApi = apiServiceFactory.createJsonService(IntellectApi.PushNotifications::class.java)
    internal val intellectEventsApi = apiServiceFactory.createJsonService(IntellectApi.Events::class.java)
    private val intellectBuildingPlanMediaApi = apiServiceFactory.createSimpleService(IntellectApi.BuildingPlanMedia::class.java)
    /**
     * Replaced on every connect, built from the server URL and the new object list.
     */
    private var autoClient: IntellectAuto? = null
    /**
     * Stays null unless a connect meets an object whose id starts with FIRSERVER and whose id can
     * be parsed; face() returns it as is.
     */
    private var faceClient: IntellectFace? = null
    /**
     * Built during construction, so server.url must be non-null before the client is created or
     * the !! throws.
     */
    internal val channelEvents = WSChannelEvents(server.url!!, "secure/ws/events", mediaUrl(), apiServiceFactory.authHeader)
    /**
     * Replaced as a whole list on each connect; an empty list makes isConnected false.
     */
    override var objects: List<Entity> = listOf()
    override val isConnected get() = objects.isNotEmpty()
    private val locationParser = LocationParser()
    /**
     * Filled by parseCameraLocation, keyed by entity id, and read by cameras() when it builds
     * Camera locations.
     */
    private val cameraLocations: MutableMap<String, Location> = HashMap()
    private val log = Logger.getLogger("IntellectClient")
    private val configuration = Configuration()
    /**
     * Null until connectInternal assigns it; groups() uses !!, so calling it before a successful
     * connect throws NullPointerException.
     */
    private var mGroups: IntellectGroups? = null
    private var mMonitors: ClientApi.LayoutsApi? = null
    val mObjectActions = ObjectActions()
    private val mArchive = Archive()
    /**
     * The client is passed as ObjectsOwner, so telemetry sees the objects list as it stands after
     * the latest connect.
     */
    private val mTelemetry = IntellectTelemetry(intellectTelemetryApi, this)
    private val mBuildingPlan = BuildingPlan(intellectConfigurationApi, intellectBuildingPlanMediaApi)
    private val mArming = IntellectArming(this.intellectActionsApi, this@IntellectClient)
    override fun actions(): ClientApi.MacroActions {
        return IntellectMacroActions(this@IntellectClient)
    }

    override fun archive() = mArchive

    override fun arming() = mArming

    override fun audio(videoSourceId: String) = Audio(videoSourceId)

    override fun authentication(): ClientApi.Auth {
        return IntellectAuth(this@IntellectClient)
    }

    override fun configuration() = configuration

    override suspend fun connect(forceRefresh: Boolean) {
        configuration().connect(forceRefresh)
    }

    override fun alerts(): ClientApi.Alerts? {
        return null;
    }


    override fun events(): ClientApi.Events {
        return IntellectEvents(this@IntellectClient)
    }

    override fun face(): ClientApi.Face? {
        return faceClient
    }

    override suspend fun favicon(): InputStream {
        val responseBody = intellectConfigurationApi.favicon()
        return responseBody.byteStream().also { responseBody.close() }
    }

    override fun floorPlan() = mBuildingPlan

    /**
     * Throws NullPointerException if no connect has finished yet.
     */
    override fun groups() = mGroups!!

    override fun layouts() = mMonitors

    /**
     * Media for this server is keyed only by the live source id.
     */
    override fun media(liveSourceId: String, archSourceId: String?, archStorageId: String?): ClientApi.Media {
        return IntellectMedia(intellectArchiveApi, liveSourceId)
    }

    /**
     * A new wrapper each call; channelEvents calls it once while the client is being constructed.
     */
    override fun mediaUrl(): ClientApi.MediaUrl {
        return IntellectMediaUrl(this)
    }

    override fun mediaExport(): ClientApi.MediaExport? {
        return null;
    }

    override fun searchApi(): ClientApi.Search? {
        return null;
    }

    /**
     * A new wrapper on each call; each method forwards its argument to the JSON push service.
     */
    override fun pushes(): ClientApi.PushNotifications {
        return object : ClientApi.PushNotifications {
            override suspend fun clear(data: PushClear) {
                intellectPushApi.clear(data)
            }

            override suspend fun register(body: PushRegistration) {
                intellectPushApi.register(body)
            }

            override suspend fun snooze(data: PushSnooze) {
                intellectPushApi.snooze(data)
            }

            override suspend fun test(data: PushTest) {
                intellectPushApi.test(data)
            }

            override suspend fun unregister(deviceId: String) {
                intellectPushApi.unregister(deviceId)
            }
        }
    }

    override fun objectActions() = mObjectActions

    /** Servers from FeatureVersions.IN_BARCODE_SEND on take scanned barcodes. */
    override fun barcode(): ClientApi.Barcode? =
        if (!server.isVersionGreaterOrEqualTo(FeatureVersions.IN_BARCODE_SEND)) null
        else object : ClientApi.Barcode {
            /**
             * isSuccessful makes any 2xx reply true and every other status false.
             */
            override suspend fun send(code: String, tags: String) = intellectBarcodeApi.send(code, tags).isSuccessful
        }

    override fun statistics(): ClientApi.Statistics? {
        return null;
    }

    override fun telemetry() = mTelemetry

    /** The version the server's versionRaw answers, e.g. 4.11.3.3672; a refused login throws AxxonClientException(AxAUTHORIZATION). */
    override suspend fun requestVersion(): IClientBuilder.Version {
        val response = intellectConfigurationApi.versionRaw()
        // A 401 is turned into the authorization error before the body is read, so a refused login
        // never reaches the parsing below.
        if (response.code() == 401) throw IClientBuilder.AxxonClientException(IClientBuilder.AxAPIException.AxAUTHORIZATION)
        val text = response.body()?.use { it.string() }.orEmpty().trim()
        // Four zeros are appended so short versions still fill four slots: "4.11" becomes
        // [4,11,0,0,0,0] and yields Version(4,11,0,0). Any part that is not an integer, an empty
        // body included, throws IllegalStateException.
        val v = text.split('.').map { it.toIntOrNull() ?: throw IllegalStateException("not a version: $text") } + listOf(0, 0, 0, 0)
        // The trimmed raw text is stored on the server before the parsed Version is returned.
        server.version = text
        return IClientBuilder.Version(v[0], v[1], v[2], v[3])
    }

    override suspend fun requestTime() = configuration.serverTime()

    override suspend fun requestLicenseRestrictions(): List<IClientBuilder.LicenseStatus>? = null

    /** Makes the client of a direct login (Basic auth). */
    class Builder(private val showCamerasId: Boolean = true) : IClientBuilder {
        /**
         * The Long port is narrowed to Int, and the server gets id 0 and a Basic auth header built
         * from its username and password.
         */
        override fun build(host: String, port: Long, username: String, password: String, isHttps: Boolean): IntellectClient {
            val url = HttpUrl.Builder().scheme(if (isHttps) "https" else "http").host(host).port(port.toInt()).build()
            val server = Server(0, ServerKind.Intellect, url = url, username = username, password = password)
            return IntellectClient(server, ApiServiceFactory(url, server.basicAuthHeader), showCamerasId)
        }
    }

    // helpers
    fun toAlarmEvent(event: IntellectEvent): AlarmEvent {
        // Converts a server event into an AlarmEvent using the objects and linkedObjects loaded by
        // the last connect.
        val alarm = AlarmEvent()
        // Falls back to the raw object id when getSourceId finds neither a camera nor a
        // face-capture id.
        alarm.sourceId = getSourceId(event.objectId) ?: event.objectId
        // Entity choice in order: the first id of camId ("5,7" gives "5"); else a member of the
        // set of objects that list this object as linked, with no fixed pick when there are
        // several; else the object id itself.
        when {
            event.camId.isNullOrEmpty().not() ->
                alarm.entityId = event.camId.split(",").firstOrNull() ?: event.camId

            configuration.linkedObjects.containsKey(event.objectId) -> {
                alarm.entityId = configuration.linkedObjects[event.objectId]?.firstOrNull() ?: ""
            }

            else -> {
                alarm.entityId = event.objectId
            }
        }
        // The name comes from the first object whose id matches entityId or sourceId, ignoring
        // case, and otherwise falls back to entityId.
        alarm.entityName = objects.filter { it.id.equals(alarm.entityId, true) || it.id.equals(alarm.sourceId, true)  }.map { it.name }.firstOrNull() ?: alarm.entityId
        alarm.type = event.description
        // Null and empty params are dropped: ("a", null, "", "b") gives "a, b".
        alarm.description = listOf(event.params0, event.params1, event.params2, event.params3)
            .filterNot { it.isNullOrEmpty() }.joinToString(", ")
        // An unparsable timestamp does not fail the event: the time becomes now and the
        // description is replaced by a message holding the bad value.
        try {
            alarm.dateUtc = IntellectDateTime(event.ts).dateUtc
        } catch (e: Exception) {
            e.printStackTrace()
            alarm.dateUtc = IntellectDateTime.nowUtc().dateUtc
            alarm.description = "invalid event date: \"" + event.ts + "\""
        }
        return alarm
    }

    /**
     * A camera id that matches exactly, with case counted, is returned unchanged. A face-capture
     * id has its marker removed and is cut before the first dot: "12_FACECAPTURE.3" becomes "12.3"
     * and then "12". Without a dot, substring throws, the error is logged, and null is returned.
     */
    private fun getSourceId(entityId: String): String? {
        configuration().cameras().forEach {
            if (it.id == entityId) {
                return entityId
            }
        }

        try {
            if (entityId.contains("_FACECAPTURE")) {
                val camId = entityId.replace("_FACECAPTURE", "")
                return camId.substring(0, camId.indexOf("."))
            }
        } catch (e: java.lang.Exception) {
            log.info("info error parse facecapture event: entityId=$entityId")
            e.printStackTrace()
        }
        return null
    }


    inner class Archive : ClientApi.Archive {

        /**
         * Asks for at most 10,000 intervals from offset 0 across the widest date range at day
         * granularity, then expands each interval into its days.
         */
        override suspend fun calendar(camId: String, storageId: String) =
            intellectArchiveApi.intervals(
                camId,
                IntellectDateTime.DistantPast,
                IntellectDateTime.DistantFuture,
                10_000,
                0,
                ThresholdLevel.Day.seconds
            ).intervalsAsTimeIntervals().flatMap { it.days() }

        /**
         * Only the first record is used; a zero count or an empty record list gives an empty
         * interval.
         */
        override suspend fun depth(camId: String, storageId: String): TimeInterval {
            val depth = intellectArchiveApi.depth(camId)
            return when {
                depth.count == 0 || depth.record.isNullOrEmpty() -> TimeInterval.empty()
                else -> {
                    val from = IntellectDateTime(depth.record!!.first().from)
                    val to = IntellectDateTime(depth.record!!.first().to)
                    TimeInterval.create(from.dateUtc, to.dateUtc)
                }
            }
        }

        /**
         * The list is bounded by the requested range, and the server's completeness flag is
         * carried over; storageId plays no part.
         */
        override suspend fun intervals(
            camId: String,
            bounds: TimeInterval,
            limit: Int,
            thresholdLevel: ThresholdLevel,
            storageId: String
        ) = intellectArchiveApi.intervals(camId, IntellectDateTime(bounds.begin), IntellectDateTime(bounds.end), limit, 0, thresholdLevel.seconds).let {
            TimeIntervalList.create(
                bounds,
                it.intervalsAsTimeIntervals(),
                it.isComplete()
            )
        }
    }

    /**
     * cameraId is the video source whose microphone and speaker are looked up among the loaded
     * objects.
     */
    inner class Audio(var cameraId: String) : ClientApi.Audio {
        /**
         * Return archive audio stream from audioIn.
         */
        override fun audioInArc(micId: String, beginTime: Long, endTime: Long): Flow<AudioFrame> =
            AudioInArcSource(this@IntellectClient, micId, beginTime, endTime)
                .asFlow()
            .flatMapConcat (
                AudioInArcTransform())
                .filter(AudioInArcFilter())
                .map(AudioInArcMap())

        /**
         * Return live audio stream from audioIn.
         */
        override fun audioInLive(micId: String): Flow<AudioFrame> =
            AudioInLiveSource(this@IntellectClient, micId)
                .asFlow()
            .flatMapConcat (
                AudioInLiveTransform())
                .filter(AudioInLiveFilter())
                .map(AudioInLiveMap())
        /**
         * Stream audioTypedOutput to the speaker.
         */
        override fun audioOut(speakerId: String, audioTypedOutput: AudioTypedOutput): Flow<ResponseBody> =
            AudioOutSource(this@IntellectClient, speakerId, audioTypedOutput).asFlow()

        /**
         * Sends the stop request for this microphone through the audio XML service.
         */
        override suspend fun audioStop(micId: String) {
            intellectAudioApi.stop(micId)
        }

        /**
         * Gives the micId of the first CAM-type object (type compared without case) whose id
         * equals cameraId exactly and whose micId is non-empty, or null.
         */
        override fun microphone() =
            objects.asSequence()
                .filter { it.isMicrophoneCamera() }
                .filter { it.isMicrophoneForCamera(cameraId) }
                .filter { it.hasMicrophone() }
                .map { it.getMicId() }
                .firstOrNull()

        /**
         * Same search as microphone(), but it uses speakerId.
         */
        override fun speaker() =
            objects.asSequence()
                .filter { it.isSpeakerCamera() }
                .filter { it.isSpeakerForCamera(cameraId) }
                .filter { it.hasSpeaker() }
                .map { it.getSpeakerId() }
                .firstOrNull()

        /**
         * These helpers compare ids with case counted, unlike cameraById, which ignores case.
         */
        private fun Entity.isMicrophoneForCamera(cameraId: String) = this.id == cameraId
        private fun Entity.isSpeakerForCamera(cameraId: String) = this.id == cameraId
        private fun Entity.getSpeakerId() = this.speakerId
        private fun Entity.hasMicrophone() = this.micId.isNullOrEmpty().not()
        private fun Entity.getMicId() = this.micId
        private fun Entity.isSpeakerCamera() = "CAM".equals(this.type, true)
        private fun Entity.isMicrophoneCamera() = "CAM".equals(this.type, true)
        private fun Entity.hasSpeaker() = this.speakerId.isNullOrEmpty().not()
    }

    inner class ObjectActions : ClientApi.ObjectActions {
        override suspend fun executeAction(objectId: String, action: String): Boolean {
            // The action runs with an empty third argument.
            val response = intellectActionsApi.executeAction(
                objectId,
                action,
                ""
            )
            // Only a 2xx status counts as success; other statuses return false without throwing.
            return response.code() >= 200 && response.code() < 300
        }

        /**
         * Actions whose id starts with SIP or MUX, and hidden actions, are removed before the list
         * is returned.
         */
        override suspend fun getActions(objectId: String): List<IntellectAction> {
            return intellectActionsApi.objectActions(
                objectId
            ).filterNot { it.id.startsWith("SIP") }
                .filterNot { it.id.startsWith("MUX") }
                .filterNot { it.hidden }
        }
    }

    inner class Configuration : ClientApi.Configuration {
        /**
         * Maps a linked id to the set of entity ids that list it in their linkedObjects; cleared
         * and rebuilt on each connect.
         */
        val linkedObjects: MutableMap<String, MutableSet<String>> = HashMap()

        override suspend fun connect(noCache: Boolean) {
            connectInternal()
        }

        /**
         * Exact id match; an id that is not found gives an empty string.
         */
        override fun getNameById(id: String): String {
            return objects.filter { it.id == id }.map { it.name }.firstOrNull() ?: ""
        }

        override suspend fun personDetails(): List<PersonDetail> {
            return intellectConfigurationApi.persons().map { it.person }
        }

        override suspend fun postDeviceId(deviceId: String) {

        }

        /**
         * Reads the HTTP date header of the version request; when it is missing or cannot be
         * parsed, the exception is caught and the client's clock is used.
         */
        override suspend fun serverTime(): Long {
            val responseBody = intellectConfigurationApi.versionRaw()
            val dateString = responseBody.headers()["date"]

            return try {
                Date.parse(dateString)
            } catch (e: Exception) {
                System.err.println("Error receive current time from server. Use client time")
                System.currentTimeMillis()
            }
        }

        /**
         * RTSP is chosen only when a streaming server lists the camera; otherwise the stream is
         * MJPEG, with port -1 passed along.
         */
        override suspend fun streams(cameraId: String): List<VideoStreamInfo> {
            val port = getPort(cameraId)
            val streamType = if (port != -1)
                Statistic.StreamType.RTSP
            else Statistic.StreamType.MJPEG

            return listOf(
                VideoStreamInfo.create(
                    cameraId,
                    Statistic.makeFake(streamType, port)
                )
            )
        }

        override fun cameraInfo(cameraId: String): CameraInfo? = null
        /**
         * Matches the id ignoring case, or any camera linked to cameraId; first throws
         * NoSuchElementException when nothing matches.
         */
        override fun cameraById(cameraId: String): Camera {
            return this.cameras().first {
                when {
                    it.id.equals(cameraId, true) ->
                        return@first true

                    this.linkedObjects.contains(cameraId) &&
                            (this.linkedObjects[cameraId]?.contains(it.id) ?: false) ->
                        return@first true

                    else ->
                        return@first false
                }
            }
        }

        /**
         * Built fresh from objects on each call. With showCamerasId, extId "3" and name "Gate"
         * give "3. Gate".
         */
        override fun cameras(): List<Camera> {
            return this@IntellectClient.objects.filter { it.type.equals("CAM", true) }
                .map {
                    Camera().apply {
                        id = it.id
                        name = if (showCamerasId) "${it.extId}. ${it.name}" else it.name
                        displayId = it.extId
                        active = true
                        enabled = true
                        // Uses the location parsed from the object name during connect, or a new
                        // Location when none was found.
                        location = cameraLocations[id] ?: Location()
                        archives = makeFakeArchive(id)
                        if (location == null) {
                            location = Location()
                        }
                    }
                }
        }

        override fun camerasAll(): List<Camera> = cameras()
        override fun license(): LicenseInfo = LicenseInfo()

        override fun permission(): GlobalPermissions = GlobalPermissions()

        /**
         * One container whose id is the camera id and whose storage id and display name are empty.
         */
        private fun makeFakeArchive(cameraId: String): MutableList<CameraList.StreamIdContainer> {
            return mutableListOf(
                CameraList.StreamIdContainer()
                    .apply {
                        id = cameraId
                        storageDisplayName = ""
                        storageId = ""
                    }
            )
        }

        /**
         * Steps run in order: the linked map is cleared only after the object list arrives, so a
         * failed request leaves old state in place. Each entity is renamed by location parsing
         * before face and link collection, and objects is assigned before the helpers that receive
         * it are built. The returned Boolean says whether any objects came back; connect() does
         * not use it.
         */
        suspend fun connectInternal() =
            intellectConfigurationApi.objects()
                .also { linkedObjects.clear() }
                .asSequence()
                .map { parseCameraLocation(it) }
                .onEach { createFaceClient(it) }
                .onEach { collectEntityLinks(it) }
                .toList().let { objects ->
                    this@IntellectClient.objects = objects
                    mGroups = IntellectGroups(
                        this@Configuration,
                        this@IntellectClient.objects
                    )
                    mMonitors = IntellectMonitors(
                        this@Configuration,
                        this@IntellectClient.objects
                    )
                    autoClient = IntellectAuto(
                        this@IntellectClient.server.url!!,
                        this@IntellectClient.objects
                    )
                    // An empty server name is filled with the URL host, or left empty if there is
                    // no URL.
                    if (server.name.isEmpty()) {
                        server.name = server.url?.host ?: ""
                    }
                    objects.isNotEmpty()
                }

        /**
         * Changes the entity itself: when a valid location is found in the name, it is stored and
         * the location text is removed from the name.
         */
        private fun parseCameraLocation(entity: Entity): Entity {
            val location = locationParser.parse(entity.name)
            if (location.valid()) {
                cameraLocations[entity.id] = location
                entity.name = locationParser.cleanName(entity.name)
            }
            return entity
        }

        /**
         * When several FIRSERVER objects exist, the last one parsed successfully wins; a parse
         * failure is swallowed and leaves the previous face client.
         */
        private fun createFaceClient(entity: Entity) {
            if (entity.id.startsWith("FIRSERVER")) {
                try {
                    val intCameraIdIntellect = CameraSortFunctions.getIntCameraIdIntellect(entity.id)
                    this@IntellectClient.faceClient = IntellectFace(
                        apiServiceFactory,
                        server.url!!,
                        intCameraIdIntellect.toString()
                    )
                } catch (ex: Exception) {

                }
            }
        }

        private fun collectEntityLinks(entity: Entity) = collectLinkedObjects(entity)

        /**
         * Entity "A" with linkedObjects "B,C," splits into B and C once the trailing empty item is
         * dropped, so A is added under keys B and C. Errors are printed and do not stop the
         * connect.
         */
        private fun collectLinkedObjects(entity: Entity) {
            try {
                if (entity.linkedObjects.isNotEmpty()) {
                    entity.linkedObjects.split(",".toRegex()).dropLastWhile { it.isEmpty() }.forEach {
                        if (!linkedObjects.containsKey(it)) {
                            linkedObjects[it] = HashSet<String>()
                        }
                        linkedObjects[it]?.add(entity.id)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Takes the text after the last ':' in cameraId ("srv:5" gives "5") and returns the port of
     * the first STREAMING_SERVER whose semicolon-separated cams list contains it, such as "5;7;".
     * Returns -1 when none does.
     */
    fun getPort(cameraId: String): Int {
        objects.asSequence().filter {
            it.type == "STREAMING_SERVER" && try {
                it.cams
                    .split(";")
                    .dropLastWhile { e -> e.isEmpty() }
                    .filter { e -> e.isNotEmpty() }
                    .contains(cameraId.split(":").lastOrNull() ?: " ")
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }.map { it.port }.firstOrNull()?.let { port -> return port }
        return -1
    }
}
