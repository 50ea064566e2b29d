/*
 * Loads pages of detector alarm events for one camera and time interval from an AxxonNext or
 * Intellect server. refresh starts again from the first page and paginate continues from nextKey,
 * which every load advances. For AxxonNext the key is a page index; for Intellect it is the upper
 * time bound of the query. Any other server kind throws.
 */
package com.pelrafen.an4.ui.detectors

import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.ServerKind
import com.pelrafen.model.archive.TimeInterval
import com.pelrafen.model.axxonnext.AxxonNextEventType
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import timber.log.Timber

class DetectorsSource(
    private val client: Client,
    private val timeInterval: TimeInterval,
    private var loadSize: Int = 20,
    private val cameraId: String,
    private val eventTypeId: Int,
    private val detectorId: String?,
    private val sortDirection: SortDirection,
    private val smartEventType: AxxonNextEventSmartType?,
) {
    // Name of the first event type of the smart container matching eventTypeId, or empty.
    private val eventTypeFilter: String =
        smartEventType
            ?.containers
            .orEmpty()
            .firstOrNull { container -> container.id == eventTypeId }
            ?.eventTypes
            ?.map { it?.name }
            ?.firstOrNull()
            .orEmpty()

    /**
     * Cursor shared by refresh and paginate; it is 0 after an empty Intellect page.
     */
    private var nextKey: Long = 0

    fun getNextKey(): Long {
        return nextKey
    }

    /**
     * Puts the earlier bound first for ASC and the later bound first for DSC, whatever order begin
     * and end were given in; endSorted returns the other bound.
     */
    private fun beginSorted(interval: TimeInterval, sortDirection: SortDirection): Long = when (sortDirection) {
        SortDirection.ASC -> min(interval.begin, interval.end)
        SortDirection.DSC -> max(interval.begin, interval.end)
    }

    private fun endSorted(interval: TimeInterval, sortDirection: SortDirection): Long = when (sortDirection) {
        SortDirection.ASC -> max(interval.begin, interval.end)
        SortDirection.DSC -> min(interval.begin, interval.end)
    }

    private suspend fun loadAxxonNext(
        key: Long = nextKey,
    ): List<AlarmEvent> {
        // key is a page index here
        val offset = (loadSize * key).toInt()
        Timber.i("load portion: loadSize=$loadSize, offset=$offset, sort=${sortDirection.name}")
        return client.events()
            .detectors(
                beginSorted(timeInterval, sortDirection),
                endSorted(timeInterval, sortDirection),
                offset,
                loadSize,
                cameraId,
                eventTypeFilter,
                detectorId
            ).map {
                // Labels each event with the name of the first smart container whose event types
                // include the enum entry named like the event's type; with no match or no smart
                // type, the raw type string is kept.
                it.typeName =
                    smartEventType
                        ?.containers
                        ?.firstOrNull { container ->
                            container.eventTypes.contains(
                                AxxonNextEventType.values().find { t -> t.name == it.type }
                            )
                        }
                        ?.name
                        ?: it.type
                it
            }.also {
                // Follows the page just loaded, so refresh(0) leaves nextKey at 1 and the next
                // paginate asks for offset 20 at the default size.
                nextKey = key + 1
                Timber.i("loaded portion: data=${it.size}pcs, nextKey=$nextKey")
            }
    }

    private suspend fun loadIntellect(
        key: Long = nextKey,
    ): List<AlarmEvent> {
        // The lower bound is always the interval's begin, whatever sortDirection is.
        val beginSorted = timeInterval.begin
        // key is the upper time bound; the next page ends just before the last loaded event
        return client.events()
            .detectors(beginSorted, key, -1, loadSize, cameraId, eventTypeFilter, null)
            .map {
                it.typeName = it.type
                it
            }
            .toList().also { data ->
                nextKey = if (data.isEmpty()) 0 else data.last().dateUtc - 1
                Timber.i("fei loaded portion: data=${data.size}pcs, nextKey=${Date(nextKey)}")
            }
    }

    suspend fun paginate(): List<AlarmEvent> {
        return when (client.server.kind) {
            ServerKind.AxxonNext -> {
                loadAxxonNext()
            }
            ServerKind.Intellect -> {
                loadIntellect()
            }
            else -> throw RuntimeException("unknown server kind")
        }
    }

    suspend fun refresh(): List<AlarmEvent> {
        return when (client.server.kind) {
            ServerKind.AxxonNext -> {
                loadAxxonNext(0)
            }
            ServerKind.Intellect -> {
                // Intellect starts from the interval end as the first upper bound.
                loadIntellect(timeInterval.end)
            }
            else -> throw RuntimeException("unknown server kind")
        }.onEach {
            it.serverId = client.server.id
        }
    }
}
