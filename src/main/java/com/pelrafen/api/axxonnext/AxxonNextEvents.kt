/*
 * Turns archive query results from the server into AlarmEvent lists for detector and audit
 * history, and hands out the injected event channel. detectors chooses an all-sources or a
 * per-source archive query. It then drops ignored event types and passes each remaining event
 * through toAlarmEvent. toAlarmEvent resolves the camera, its name and the detector from the
 * current configuration. Both queries pass their time bounds through AxxonNextClient.TimeHolder
 * first.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.websockets.ChannelEvents
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Event
import com.pelrafen.model.Server
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.ignoredEventTypes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class AxxonNextEvents(
    val server: Server,
    var configuration: AxxonNextConfiguration,
    val archive: AxxonNextApi.Archive,
    val channelEvents: ChannelEvents,
) : ClientApi.Events {

    override suspend fun detectors(
        beginTime: Long,
        endTime: Long,
        offset: Int,
        count: Int,
        videoSourceId: String,
        eventType: String,
        detectorId: String?,
    ): List<AlarmEvent> {
        val timeHolder = AxxonNextClient.TimeHolder(server, beginTime, endTime)
        // An empty videoSourceId queries every source, otherwise only the given one; count and
        // offset become the page limit and page offset.
        val result = if (videoSourceId.isEmpty()) {
            archive.eventsDetectorsAll(
                beginTime = timeHolder.from,
                endTime = timeHolder.to,
                pageLimit = count,
                pageOffset = offset,
                eventType = eventType,
                detectorId = detectorId
            )
        } else {
            archive.eventsDetectors(
                videoSources = videoSourceId,
                beginTime = timeHolder.from,
                endTime = timeHolder.to,
                pageLimit = count,
                pageOffset = offset,
                eventType = eventType,
                detectorId = detectorId
            )
        }
        // Filtering happens after paging, so a page can hold fewer than count events even when
        // more exist.
        return result.events.filter { !ignoredEventTypes.contains(it.getType()) }.map { toAlarmEvent(it) }
    }

    override suspend fun audit(beginTime: Long, endTime: Long, offset: Int, count: Int): List<AlarmEvent> {
        val timeHolder = AxxonNextClient.TimeHolder(server, beginTime, endTime)
        // Audit records skip the ignoredEventTypes filter; user, action and target fill
        // entityName, typeName and description.
        return archive.eventsAudit(timeHolder.from, timeHolder.to, count, offset).events.map {
            AlarmEvent().apply {
                serverId = server.id
                dateUtc = AxxonNextDateTime(it.timestamp).dateUtc
                entityName = it.user
                typeName = it.action
                description = it.target
            }
        }
    }

    private fun toAlarmEvent(event: AxxonNextDetectorEvent): AlarmEvent {
        return AlarmEvent().apply {
            entityId = StringUtils.trimHosts(event.origin)
            sourceId = StringUtils.trimHosts(event.source)

            val cameras = configuration.cameras()
            // When the event's source is a known camera distinct from the origin, the two are swapped
            cameras.forEach { camera ->
                if (camera.id == sourceId && camera.id != entityId) {
                    val swap = sourceId
                    sourceId = entityId
                    entityId = swap
                }
            }
            // Name lookup ignores case; without a match the untrimmed event.source is used.
            entityName = cameras.filter { camera -> camera.id.equals(entityId, true) }
                .map { camera -> camera.name }.firstOrNull() ?: event.source
            // Matched against the untrimmed origin across all detector lists, giving the first
            // hit's displayName or else an empty string.
            detector = configuration.detectors.values.flatten()
                .filter { detector -> detector.id == event.origin }
                .map { detector -> detector.displayName }.firstOrNull().orEmpty()
            type = event.getType()
            description = event.description()
            duration = StringUtils.parseEventDuration(event.duration)
            dateUtc = event.time()
            setRectangles(event.rectangles)
            faceInfo = event.faceInfo
            listedInfo = event.listedInfo
        }
    }

    override fun eventsChannel(): ChannelEvents {
        return channelEvents
    }

    override fun autoStream(): Flow<Event> {
        // Emits nothing and completes at once.
        return flow { }
    }

}
