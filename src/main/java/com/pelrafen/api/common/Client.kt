/*
 * Gathers the services of one server connection behind accessors, each returning a part declared
 * in ClientApi. stateEvents, objectActions and barcode default to null, and getFrames defaults to
 * an UnsupportedOperationException that names server.kind. An implementation therefore overrides
 * only the extras its server kind offers, and callers of the nullable accessors test for null
 * before use.
 */
package com.pelrafen.api.common

import com.pelrafen.model.Server
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import java.io.InputStream

/** The connection to one server; the optional parts of a server kind are null where it has none. */
interface Client {
    val server: Server
    val isConnected: Boolean

    suspend fun connect(forceRefresh: Boolean)

    fun configuration(): ClientApi.Configuration
    fun archive(): ClientApi.Archive
    fun events(): ClientApi.Events
    fun alerts(): ClientApi.Alerts?
    fun arming(): ClientApi.CamerasArming
    fun groups(): ClientApi.Groups
    fun layouts(): ClientApi.LayoutsApi?
    fun telemetry(): ClientApi.Telemetry
    /**
     * Takes a video source id, so the answer, null included, is for that one source.
     */
    fun audio(videoSourceId: String): ClientApi.Audio?
    fun authentication(): ClientApi.Auth
    fun actions(): ClientApi.MacroActions
    /**
     * The archive ids default to null, so a live-only caller passes just liveSourceId.
     */
    fun media(liveSourceId: String, archSourceId: String? = null, archStorageId: String? = null): ClientApi.Media
    fun mediaUrl(): ClientApi.MediaUrl
    /**
     * ClientApi.MediaExport declares no members, so a non-null answer only marks that export
     * exists.
     */
    fun mediaExport(): ClientApi.MediaExport?
    fun searchApi(): ClientApi.Search?
    fun face(): ClientApi.Face?
    fun floorPlan(): ClientApi.FloorPlan?
    fun pushes(): ClientApi.PushNotifications
    fun statistics(): ClientApi.Statistics?
    suspend fun favicon(): InputStream

    /** Camera state changes, where the server sends them. */
    fun stateEvents(): ClientApi.StateEvents? = null

    /** The actions of the server's objects, where it has them. */
    fun objectActions(): ClientApi.ObjectActions? = null

    fun barcode(): ClientApi.Barcode? = null

    /**
     * The time of the recorded frame nearest to interval.begin in the direction of step (ms,
     * negative: backwards), where the server can search frames.
     */
    suspend fun getFrames(
        archiveCameraId: String,
        interval: TimeInterval,
        step: Long,
        filterData: Map<String, String>,
        storageId: String,
    ): AxxonNextDateTime = throw UnsupportedOperationException("${server.kind} servers do not search frames")
}
