/*
 * Loads an AxxonNext camera configuration through the injected configuration, statistics and
 * groups APIs and serves it through ClientApi.Configuration. connect() must run before the camera
 * lookups return anything. It fetches the camera list, and parseConfig fills per-camera maps for
 * PTZ, groups, detectors and camera info keyed by stream id, then replaces the sorted camera map.
 * connect() then loads permissions, license and, where needed, a server name; for older servers it
 * also fetches detectors camera by camera. streams() fetches stream statistics on first use and
 * caches them per device id, and the inner LayoutsImpl reads layouts from two endpoints.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.LocationParser
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.Camera
import com.pelrafen.model.CameraInfo
import com.pelrafen.model.Layout
import com.pelrafen.model.Location
import com.pelrafen.model.Server
import com.pelrafen.model.VideoStreamInfo
import com.pelrafen.model.axxonnext.CameraList
import com.pelrafen.model.axxonnext.CameraNamesMaker
import com.pelrafen.model.axxonnext.GrpcAuthenticateRequest
import com.pelrafen.model.axxonnext.LicenseInfo
import com.pelrafen.model.axxonnext.auth.AuthenticateRequest
import com.pelrafen.model.axxonnext.permissions.GlobalPermissions
import com.pelrafen.model.intellect.PersonDetail
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import java.util.UUID
import java.util.logging.Logger

class AxxonNextConfiguration(private val configurationApi: AxxonNextApi.Configuration,
                             private val statisticsApi: AxxonNextApi.Statistics,
                             private val groupsApi: AxxonNextApi.GroupsApi,
                             private val server: Server,
                             private val showCamerasId: Boolean) : ClientApi.Configuration {

    companion object {
        private val log = Logger.getLogger(AxxonNextConfiguration::class.java.name)

        /**
         * Orders two nullable strings with null first. The same reference, including two nulls,
         * gives 0; for example (null, "a") gives -1 and ("a", null) gives 1.
         */
        private fun compareStrings(str1: String?, str2: String?): Int {
            if (str1 === str2) {
                return 0
            }
            if (str1 == null) {
                return -1
            }
            return if (str2 == null) 1 else str1.compareTo(str2)
        }

        // When any camera lacks a display id, ids are built from device numbers instead.
        private fun makeCameraIds(rawCameras: List<CameraList.CameraFromList>): Map<String, String> {
            val map = HashMap<String, String>()
            // The first camera with an empty displayId makes the method build the whole map from
            // device numbers and return at once. Only when every camera has a display id does
            // control reach the second loop.
            for (camera in rawCameras) {
                if (camera.displayId.isNotEmpty())
                    continue
                // Cameras with a stream id are grouped by the device number from CameraNamesMaker.
                // A device with one stream maps to the bare number. A device with several streams
                // maps each stream to the number plus "." plus CameraNamesMaker.getStreamId of
                // that stream.
                rawCameras
                        .filter { it.streamId != null }
                        .groupBy { CameraNamesMaker.getDeviceIdNumber(it.streamId ?: "") }
                        .forEach { (deviceIdNumber, cameras) ->
                            if (cameras.size == 1) {
                                map[cameras.first().streamId] = deviceIdNumber
                            }

                            if (cameras.size > 1) {
                                cameras
                                        .map { video -> video.streamId }
                                        .forEach { streamId ->
                                            map[streamId] = deviceIdNumber + "." + CameraNamesMaker.getStreamId(streamId ?: "")
                                        }
                            }
                        }

                return map
            }

            // Reached only when all display ids are non-empty, so each stream id maps straight to
            // its camera's displayId.
            for (camera in rawCameras) {
                camera.streamId?.let { streamId ->
                    map[streamId] = camera.displayId
                }
            }

            return map
        }
    }

    /**
     * PTZ settings keyed by stream id, holding only the first PTZ of a camera and only when it is
     * active.
     */
    private val ptzs = LinkedHashMap<String, CameraList.Ptz>()
    private val groups = LinkedHashMap<String, Set<String>>()
    /**
     * Public and mutable; connect() replaces its contents with per-camera queries on servers older
     * than AN_DETECTORS_IN_CAMERA_LIST.
     */
    val detectors: MutableMap<String, List<CameraList.Detector>> = LinkedHashMap()
    private val videoStreams = LinkedHashMap<String, List<VideoStreamInfo>>()
    private val cameraInfos = LinkedHashMap<String, CameraInfo>()
    /**
     * Replaced as a whole by parseConfig, in ascending id order; empty until connect() runs.
     */
    private var cameras: Map<String, Camera> = emptyMap()
    val layoutsApi: ClientApi.LayoutsApi = LayoutsImpl(configurationApi)
    private val locationParser = LocationParser()
    private var permissions: GlobalPermissions = GlobalPermissions()
    private var license: LicenseInfo = LicenseInfo()
    /**
     * Null until connect() creates it, so groups() returns null before the first connect.
     */
    private var mGroups: ClientApi.Groups? = null

    val groupsConfig: Map<String, Set<String>>
        get() {
            return groups
        }

    val ptzConfigs: Map<String, CameraList.Ptz>
        get() {
            return ptzs
        }

    /**
     * Adds to the ptzs, groups, detectors and cameraInfos maps without clearing them; only
     * connect(noCache = true) clears them. Entries from an earlier load therefore stay unless the
     * list overwrites them.
     */
    private fun parseConfig(cameraList: CameraList): List<Camera> {
        val cameraIds = makeCameraIds(cameraList.cameras)

        for (rawCamera in cameraList.cameras) {
            val streamId = rawCamera.streamId ?: ""

            if (rawCamera.ptzs.isNotEmpty()) {
                val ptz = rawCamera.ptzs[0]
                if (ptz.isActive) {
                    // The raw PTZ object is changed in place before it is stored.
                    ptz.id = StringUtils.trimHosts(ptz.id)
                    ptzs[streamId] = ptz
                }
            }

            rawCamera.groups?.let {
                if (it.isNotEmpty()) {
                    // Copying into a HashSet removes duplicate group ids.
                    groups[streamId] = HashSet(it)
                }
            }

            rawCamera.detectors?.let {
                if (it.isNotEmpty()) {
                    detectors[streamId] = it.toList()
                }
            }

            // Only camera info that passes validate() is stored, so cameraInfo() returns null for
            // the other cameras.
            CameraInfo(rawCamera).also {
                if (it.validate())
                    cameraInfos[streamId] = it
            }
        }

        val cameras = cameraList.cameras
                .map { rawCamera ->
                    Camera().apply {
                        streams.clear()
                        streams.addAll(rawCamera.videoStreams.map { it.id }.map(StringUtils::trimHosts))
                        // A new random uuid is made on every parse, so it changes each time
                        // connect() runs.
                        uuid = UUID.randomUUID().toString()
                        active = rawCamera.isActivated
                        enabled = rawCamera.enabled
                        id = rawCamera.streamId
                        // An empty display id falls back to the id built by makeCameraIds.
                        displayId = rawCamera.displayId.ifEmpty { cameraIds[id] }
                        name = rawCamera.displayName
                        archives.addAll(rawCamera.archives)
                        access = rawCamera.camera_access
                        panomorph = rawCamera.panomorph
                        // Coordinates from the list are used when valid. Otherwise the location is
                        // parsed from the name, and the name is cleaned only when that parse gives
                        // a valid location.
                        val location = Location(rawCamera.latitude, rawCamera.longitude, rawCamera.azimuth)
                        if (location.valid()) {
                            this.location = location
                        } else {
                            val nameLocation = locationParser.parse(name)
                            if (nameLocation.valid()) {
                                name = locationParser.cleanName(name)
                                this.location = nameLocation
                            }
                        }
                        // When showCamerasId is set, the generated id is put before the name; for
                        // example, id "3" and name "Gate" give "3. Gate".
                        if (showCamerasId && cameraIds.containsKey(id)) {
                            name = "${cameraIds[id]}. $name"
                        }
                    }
                }
                .sortedWith(Comparator { c1, c2 -> compareStrings(c1.id, c2.id) })

        // LinkedHashMap keeps the sorted order. A duplicate id overwrites the earlier camera but
        // keeps that camera's position.
        val result = LinkedHashMap<String, Camera>()
        cameras.forEach {
            result[it.id] = it
        }

        this.cameras = result

        return this.cameras.values.toList()
    }

    override fun cameraById(cameraId: String): Camera {
        // Matches either the camera id or one of its video sources. first() throws
        // NoSuchElementException when nothing matches, and streams() catches this to return an
        // empty list.
        return cameras.values.first { it.id == cameraId || it.hasVideoSource(cameraId) }
    }

    override fun cameraInfo(cameraId: String): CameraInfo? {
        return cameraInfos[cameraId]
    }

    override fun cameras(): List<Camera> {
        // Disabled cameras are left out here, and so also from getNameById and from the legacy
        // detector loop in connect().
        return cameras.values.toList().filter { it.enabled }
    }

    override fun camerasAll(): List<Camera> {
        return cameras.values.toList()
    }

    override suspend fun connect(noCache: Boolean) {
        // The camera map is not cleared here because parseConfig replaces it on every call.
        if (noCache) {
            groups.clear()
            detectors.clear()
            videoStreams.clear()
            ptzs.clear()
            cameraInfos.clear()
        }

        // "no-cache" is passed as the cache-control value only for a forced refresh.
        val cacheControl = if (noCache) "no-cache" else null
        val cameraList = configurationApi.cameraList("", "", 1_000_000, cacheControl)

        log.info("loaded configuration: ${cameraList.cameras.size} items, forceRefresh=$noCache")

        parseConfig(cameraList)

        // Created after parseConfig because AxxonNextGroups receives this instance, whose camera
        // data is filled by then.
        mGroups = AxxonNextGroups(groupsApi, this)

        try {
            // first() throws when the permissions map is empty, which falls back to default
            // permissions.
            permissions = configurationApi.permissions().list.values.first()
        } catch (e: Exception) {
            log.finest("error load permissions")
            e.printStackTrace()
            permissions = GlobalPermissions()
        }

        try {
            license = statisticsApi.license()
        } catch (e: Exception) {
            log.finest("error load license")
            license = LicenseInfo()
        }

        // Only a non-cloud server with no name gets one: the first three host names joined by
        // commas. Errors leave the name empty.
        if (!server.isCloud && server.name.isEmpty()) {
            try {
                val hosts = statisticsApi.hosts()
                server.name = hosts.take(3).joinToString(",")
            } catch (ignored: Exception) {
            }
        }

        // Servers at or above this version already sent detectors in the camera list, so those are
        // kept.
        if (server.isVersionGreaterOrEqualTo(FeatureVersions.AN_DETECTORS_IN_CAMERA_LIST))
            return

        // Detectors from the list are dropped first. An error partway through keeps only the
        // cameras already loaded, because one try wraps the whole loop.
        detectors.clear()

        try {
            for (camera in cameras()) {
                val deviceId = StringUtils.deviceId(camera.id)

                val items = configurationApi
                        .detectors(deviceId)
                        .detectors
                        .map { detector ->
                            CameraList.Detector().apply {
                                id = detector.name
                                type = detector.type
                                isActivated = true
                            }
                        }

                // Keyed by camera id, the same stream id that parseConfig used as the key.
                detectors[camera.id] = items
            }
        } catch (e: Exception) {
            log.fine("error load legacy detectors")
        }
    }

    override fun getNameById(id: String): String {
        // Searches only enabled cameras; gives an empty string when none matches.
        return cameras()
                .filter { it.id == id }
                .map { it.name }
                .firstOrNull() ?: ""
    }

    override fun license(): LicenseInfo {
        return license
    }

    override fun permission(): GlobalPermissions {
        return permissions
    }

    override suspend fun personDetails(): List<PersonDetail> {
        return emptyList()
    }

    override suspend fun postDeviceId(deviceId: String) {
        // Sends the server's stored login and password together with the given device id. Errors
        // are printed and then dropped.
        val request = GrpcAuthenticateRequest(
                authenticateRequest = AuthenticateRequest(
                        login = server.username,
                        password = server.password
                )
        )
        try {
            configurationApi.auth2(server.username, deviceId, request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun serverTime(): Long {
        return statisticsApi.webserver().time.dateUtc
    }

    override suspend fun streams(cameraId: String): List<VideoStreamInfo> {
        // An unknown camera id returns an empty list without any request.
        val camera = try {
            cameraById(cameraId)
        } catch (e: Exception) {
            System.err.println("required streams for invalid camera id: $cameraId")
            return emptyList()
        }

        // The cache is keyed by device id, not by camera id, so cameras with the same device id
        // share one cached list.
        val deviceId = StringUtils.deviceId(cameraId)
        if (videoStreams.containsKey(deviceId)) {
            return videoStreams.getValue(deviceId)
        }

        val streams: List<VideoStreamInfo>

        // Older servers are asked once per stream, and invalid answers are dropped. Newer servers
        // answer one batch request made with host-qualified stream names, and the keys are trimmed
        // back.
        if (!server.isVersionGreaterOrEqualTo(FeatureVersions.AN_BATCH_CAMERA_STATISTIC)) {
            streams = camera.streams
                    .map {
                        it to statisticsApi.videoSource(it)
                    }
                    .filter {
                        it.second.validate()
                    }
                    .map {
                        VideoStreamInfo.create(it.first, it.second)
                    }
        } else {
            val cameraStreams = camera.streams.map {
                StringUtils.withHosts(it)
            }

            streams = statisticsApi.statistics(cameraStreams)
                    .entries
                    .map {
                        VideoStreamInfo.create(StringUtils.trimHosts(it.key), it.value)
                    }
        }

        // Sorting uses VideoStreamInfo.compare; the sorted list is what gets cached and returned.
        val result = streams.sortedWith(Comparator { a, b ->
            VideoStreamInfo.compare(a, b)
        })

        result.forEach {
            log.config("\t" + it)
        }

        // Stays cached until connect(noCache = true) clears videoStreams.
        videoStreams[deviceId] = result

        return result
    }

    /**
     * An inner class so that it can read the outer camera map when it filters layout cells.
     */
    inner class LayoutsImpl(private val configurationApi: AxxonNextApi.Configuration) : ClientApi.LayoutsApi {

        override suspend fun camerasOfLayout(layoutId: String): List<String> {
            // Uses layouts() with its default argument; an unknown layout id gives an empty list.
            return layouts()
                    .firstOrNull {
                        it.id == layoutId
                    }?.cameras.orEmpty()
        }

        override suspend fun layouts(noCache: Boolean): List<Layout> {
            val cacheControl = if (noCache) "no-cache" else null
            val v0layouts = configurationApi
                    .layoutsV0(cacheControl)
                    .map { layout ->
                        Layout(layout.layoutId, layout.displayName).also { l ->
                            layout.cells
                                    .filter {
                                        // Cells of version 0 layouts are kept only when their
                                        // trimmed camera id is in the loaded camera map.
                                        cameras.containsKey(StringUtils.trimHosts(it.value.cameraAdapter))
                                    }
                                    .forEach { cell ->
                                        val id = StringUtils.trimHosts(cell.value.cameraAdapter)
                                        // If reading the dewarp settings throws, the camera is
                                        // still added, just without a dewarp state.
                                        try {
                                            val dewarp = cell.value.videoParameters.defaultDigitalZoomInfo
                                            if (dewarp.dewarpEnabled) {
                                                l.addCamera(id, dewarp.digitalZoomInfo.toDewarpState())
                                            } else {
                                                l.addCamera(id)
                                            }
                                        } catch (e: Exception) {
                                            l.addCamera(id)
                                        }
                                    }
                        }
                    }
            val v1layouts = configurationApi
                    .layoutsV1(cacheControl)
                    .items
                    .map { (layout) ->
                        Layout(layout.id, layout.display_name).also { l ->
                            layout.cells.values
                                    .filter {
                                        // Cells of version 1 layouts are kept whenever they name
                                        // any camera, known or not.
                                        it.camera_ap.isNotEmpty()
                                    }
                                    .forEach { cell ->
                                        val id = StringUtils.trimHosts(cell.camera_ap)
                                        try {
                                            val dewarp = cell.video_parameters.default_zoom_info
                                            if (dewarp.dewarpEnabled) {
                                                l.addCamera(id, dewarp.digital_zoom_info.toDewarpState())
                                            } else {
                                                l.addCamera(id)
                                            }
                                        } catch (e: Exception) {
                                            l.addCamera(id)
                                        }
                                    }
                        }
                    }
            // Both endpoints have already been called by this point. The version 0 list wins if it
            // is non-empty, otherwise the version 1 list, otherwise an empty list.
            return flowOf(v0layouts, v1layouts).catch {
                emit(emptyList())
            }.firstOrNull {
                it.isNotEmpty()
            }.orEmpty()
        }

    }

    /**
     * Null until connect() has run.
     */
    fun groups(): ClientApi.Groups? {
        return mGroups
    }
}
