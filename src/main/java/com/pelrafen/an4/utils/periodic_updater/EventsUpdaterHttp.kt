/*
 * Polls the client's alert and detector endpoints on a fixed period and turns each result into a
 * stream of single new alarm events. updates() first measures the offset between the local and
 * server clocks, then on each tick asks eventsSource for a time window ending at server time,
 * passes the list through filterEvents, and flattens it on the IO dispatcher. The mutable set last
 * is state shared between polls. Listener callbacks fire on start, before each fetch and on error.
 */
package com.pelrafen.an4.utils.periodic_updater

import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.tickerFlow
import java.util.Calendar
import java.util.TimeZone
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import timber.log.Timber

class EventsUpdaterHttp(val client: Client) : EventsReceiver<AlarmEvent> {
    override var listener: EventsReceiver.Listener<AlarmEvent>? = null
    override var periodMs: Long = 10000  // 10 sec
    override var filterBySources: Collection<String> = setOf()
    override var filterByTypes: Collection<String> = setOf()

    /**
     * Local clock minus server clock in ms, set on each subscription or retry; it is 0 if the
     * server time request fails.
     */
    private var timeOffset: Long = 0

    private var eventsSource: (start: Long, end: Long) -> Flow<List<AlarmEvent>> =
        getEventSource(client)
    private var timeSyncSource: Flow<Long> = flow { emit(client.configuration().serverTime()) }
    private var last = mutableSetOf<AlarmEvent>()

    private fun getTimeOffset(): Flow<Long> {
        return timeSyncSource
            .map { serverTimeMs ->
                (Calendar.getInstance(TimeZone.getTimeZone("utc")).timeInMillis - serverTimeMs)
                    .also { Timber.i("server time offset = $it") }
            }
            .catch { err -> Timber.e(err); emit(0) }
    }

    /**
     * Converts local time to the server's clock: if the local clock is 100 ms ahead, the offset is
     * 100 and 100 is subtracted.
     */
    private fun serversNow(): Long = System.currentTimeMillis() - timeOffset

    private fun getEventSource(client: Client): (Long, Long) -> Flow<List<AlarmEvent>> = { start: Long, end: Long ->
        val alerts: Flow<List<AlarmEvent>> = if (client.alerts() != null) {
            client.alerts()!!.alerts("", end, start, 0, 1000)
        } else {
            // With no alerts client, the alert part adds an empty list.
            flow { emit(listOf()) }
        }
        val detects = flow {
            emit(client.events().detectors(end, start, 0, 1000, "", ""))
        }
        // One list a poll: the next poll is de-duplicated against all of it (filterEvents keeps the last list only).
        flow { emit(detects.first() + alerts.first()) }
    }

    /**
     * Each fetch covers the last three periods, 30 s at the 10 s default, so windows overlap and
     * filterEvents drops repeats. Errors reach the listener and are rethrown so that retryWhen
     * restarts the chain from getTimeOffset after periodMs; retries never stop.
     */
    override fun updates(): Flow<AlarmEvent> {
        // Cleared only here, not on retry, so a restarted chain still de-duplicates against the
        // last poll.
        last.clear()
        return getTimeOffset()
            .onStart { listener?.onResult() }
            .onEach { timeOffset = it }
            .flatMapConcat { tickerFlow(periodMs.toDuration(DurationUnit.MILLISECONDS)) }
            .onEach { listener?.onWaiting() }
            .flatMapConcat { eventsSource(serversNow() - (periodMs * 3), serversNow()) }
            .map(::filterEvents)
            .catch { listener?.onError(it); throw it }
            .retryWhen { _, _ -> delay(periodMs); true }
            .onEach { Timber.i("loaded events: ${it.size}") }
            .flatMapConcat { events -> flow { events.forEach { emit(it) } } }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Empty filter collections let everything through. Matches against the previous poll are
     * removed: if poll one returns A,B and poll two returns B,C, only C is returned the second
     * time.
     */
    internal fun filterEvents(items: List<AlarmEvent>): List<AlarmEvent> {
        val srcFiltered =
            items.filter { ev -> filterBySources.isEmpty() || filterBySources.contains(ev.entityId) }
        val typeFiltered =
            srcFiltered.filter { ev -> filterByTypes.isEmpty() || filterByTypes.contains(ev.type) }
        val unique = typeFiltered.toMutableList().apply { removeAll(last) }
        last.clear()
        // Stores the whole unfiltered list and forgets older polls.
        last.addAll(items)
        Timber.w("received ${items.size} items, ${unique.size} unique items, ${last.size} pool")
        return unique
    }
}
