/*
 * Drives the detector-events screen for one server and, optionally, one camera. init loads the
 * filter choices into state, restores a camera's saved event-type filter and calls refresh.
 * refresh builds a paged DetectorsSource from the current filters and fills the events list, and
 * loadMore pulls further pages from that same source, so refresh must run first. While the screen
 * is started, a live event stream passes the same filters and only counts new arrivals in
 * aheadEvents, which the next refresh resets. The filter setters push display names into state and
 * call hasChanges.
 */
package com.pelrafen.an4.ui.detectors

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.events.EventsModelBase
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.BadgesCounter
import com.pelrafen.an4.utils.FilterInterval
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.axxonnext.AxxonNextConfiguration
import com.pelrafen.api.common.Client
import com.pelrafen.model.ServerKind
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.tickerFlow
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import timber.log.Timber
import javax.inject.Inject
import kotlin.time.Duration.Companion.seconds

class DetectorsModel @Inject constructor(
    private val clientProvider: ClientProvider,
    private val prefs: Prefs,
    private val analytics: Analytics,
    private val features: Features,
    private val badgesCounter: BadgesCounter,
) : EventsModelBase(clientProvider, prefs, analytics) {
    /**
     * Set by each refresh and reused by loadMore for paging; while it is null, loadMore gets an
     * empty list.
     */
    internal var eventsSource: DetectorsSource? = null
    /**
     * True when init received a camera; refresh then saves the event-type filter for that server
     * and camera.
     */
    private var rememberCameraSettings = false
    /**
     * Each new subscription or init cancels the previous job before replacing it, so at most one
     * stream and one ticker run at a time.
     */
    private var eventsStream: Job = Job()
    private var ticker: Job = Job()

    /**
     * Page size; a page of exactly this many items sets hasSome, which marks that more may follow.
     */
    internal val loadSize = 20

    /**
     * Only connected AxxonNext clients get through; each emission replaces the detectors in state
     * with id-to-display-name pairs for the given source, or an empty list when that source has
     * none.
     */
    private fun fillFilterValuesOfDetectors(sourceId: String = "") {
        clientProvider[serverId]
            .filter { client -> client.server.kind == ServerKind.AxxonNext }
            .filter { client -> client.isConnected }
            .map { client -> (client.configuration() as AxxonNextConfiguration).detectors[sourceId].orEmpty() }
            .onEach { detectors ->
                val newState =
                    state.value?.copy(detectors = detectors.map { it.id to it.displayName })
                _state.value = newState
            }
            .catch { e -> Timber.e(e) }
            .launchIn(viewModelScope)
    }

    /**
     * The client value only triggers the update; the choices come from smartEventType's
     * containers, or an empty list when there is no smart type.
     */
    private fun fillFilterValuesOfEventTypes(sourceId: String = "") {
        clientProvider[serverId]
            .map { smartEventType?.containers.orEmpty() }
            .onEach { eventTypes ->
                val newState =
                    state.value?.copy(eventTypes = eventTypes.map { it.id to it.name })
                _state.value = newState

                // a single available type is selected right away
                if (eventTypes.size == 1) eventTypeId = eventTypes.first().id
            }
            .catch { e -> Timber.e(e) }
            .launchIn(viewModelScope)
    }

    /**
     * Sorting is offered only on AxxonNext servers; every other kind sets sortingAvailable to
     * false.
     */
    private fun fillSortingAvailable() {
        clientProvider[serverId]
            .map { client -> client.server.kind }
            .onEach { serverKind ->
                val newState = state.value?.copy(sortingAvailable = serverKind == ServerKind.AxxonNext)
                _state.value = newState
            }
            .catch { e -> Timber.e(e) }
            .launchIn(viewModelScope)
    }

    /**
     * Live events pass through the initial-load, alarm-mapping and mapping wrappers, then the same
     * detector, type, interval and camera filters as the loaded list; a null detectorId or an
     * eventTypeId of -1 lets every event through that filter.
     */
    private fun subscribeEventsStream(client: Client) {
        eventsStream.cancel()
        Timber.i("subscribe events stream")
        eventsStream = client.events().eventsChannel()!!
            .listen()
            .let { SubscribeEventsInitialLoadFilterFlow(it, this) }
            .let { MappedAlarmEventsFlow(it, client) }
            .let { SubscribeEventsMapFlow(it, this, client) }
            .filter { detectorId == null || it.detector == detectorId }
            .filter { eventTypeId == -1 || it.typeName == state.value?.filteredEventType }
            .let { SubscribeEventsIntervalFilterFlow(it, this) }
            .let { SubscribeEventsCameraFilterFlow(it, this) }
            .onEach {
                // counts events that arrived after the loaded list
                _state.value = state.value?.copy(aheadEvents = (_state.value?.aheadEvents ?: 0) + 1)
            }
            .catch { e -> LogEventsStreamError()(this, e) }
            .launchIn(viewModelScope)
    }

    override fun init(
        serverId: Long,
        cameraId: String,
        smartEventType: AxxonNextEventSmartType?,
        withArchive: Boolean,
    ) {
        initialLoad = true;
        Timber.e("feix Init EventsModel with invalid server id is disabled")
        // Computed before super.init so it compares against the previous server and camera; a
        // reload is also forced when live events piled up, e.g. aheadEvents 3 gives 3 > 0, while a
        // null count is taken as 0.
        val forcedRefresh = (this.serverId != serverId) || (this.cameraId != cameraId) || (state.value?.aheadEvents ?: 0 > 0)

        super.init(serverId, cameraId, smartEventType, withArchive)

        fillSortingAvailable()

        if (cameraId.isEmpty()) {
            fillFilterValuesOfEventTypes()
        }
        fillFilterValuesOfDetectors(cameraId)

        rememberCameraSettings = cameraId.isNotEmpty()
        if (rememberCameraSettings)
            // Saved settings are read on the IO dispatcher, then applied on Main, so the
            // eventTypeId setter updates state before refresh builds the source.
            viewModelScope.launch(Dispatchers.IO) {
                val cameraSettings = features.get(this@DetectorsModel.serverId, this@DetectorsModel.cameraId)
                viewModelScope.launch(Dispatchers.Main) {
                    eventTypeId = cameraSettings.eventTypeId
                    if (forcedRefresh) refresh()
                }
            }
        else {
            if (forcedRefresh) refresh()
            else Timber.w("skip initial refresh")
        }

        // In TV mode, the all-cameras list reloads every 30 seconds; a new init replaces the ticker.
        ticker.cancel()
        if (prefs.tvMode && cameraId.isEmpty()) {
            val updateIntervalSec = 30L
            ticker = tickerFlow(updateIntervalSec.seconds, updateIntervalSec.seconds)
                .onEach { refresh() }
                .catch { e -> Timber.e(e) }
                .launchIn(viewModelScope)
        }
    }

    // Shared state
    override var cameraId: String = super.cameraId
        set(value) {
            // Keeps the base class in sync and reloads both filter lists for the new camera.
            field = value
            super.cameraId = value
            fillFilterValuesOfEventTypes(cameraId)
            fillFilterValuesOfDetectors(cameraId)
        }
    internal var initialLoad = true

    fun loadMore() {
        Timber.d("feix load more events")
        // The progress value is the next page key as a float, or 0 when there is no source;
        // hasSome stays false until the page arrives.
        _state.value = state.value?.copy(loading = Loading.Progress(eventsSource?.getNextKey()?.toFloat() ?: 0f), hasSome = false)
        process.cancel()
        process = flow {
                emit(eventsSource?.paginate() ?: listOf())
            }
            .onEach { list ->
                Timber.d("feix loaded next events portion: ${list.size}")
                // Example: 20 items keep hasSome true and 13 mark the end; the items are appended
                // to the list, not swapped in.
                _state.value = state.value?.copy(loading = Loading.Success(), refreshing = false, hasSome = list.size == loadSize)
                events.addAll(list)
            }
            .catch { e->
                Timber.e(e, "error load events")
                _state.value = state.value?.copy(loading = Loading.Error())
            }
            .launchIn(viewModelScope)
    }
    var detectorId: String? = null
        set(value) {
            field = value
            Timber.d("set filter by detector: $value")
            analytics.uiAction("Events","filter: detectorId")
            // The name is empty when the id is null or missing from the loaded detectors list.
            val filteredDetectorName = _state.value?.detectors?.firstOrNull { it.first == detectorId }?.second ?: ""
            _state.value = state.value?.copy(filteredDetector = filteredDetectorName)
            hasChanges()
        }
    var eventTypeId: Int = -1
        set(value) {
            field = value
            Timber.d("set filter by type: $value")
            analytics.uiAction("Events","filter: type")
            // The name is looked up in smartEventType's containers, not in state; -1 or an unknown
            // id gives an empty name.
            val filteredEventTypeName = smartEventType?.containers?.find { it.id == value}
            _state.value = state.value?.copy(filteredEventType = filteredEventTypeName?.name ?: "")
            hasChanges()
        }
    override fun onLifecycleStart() {
        // Locks the Events badge while the screen is visible; onLifecycleStop unlocks it, so the
        // two calls must stay paired. Each client emission resubscribes the live stream.
        badgesCounter.lock(NavTarget.Events().route)
        clientProvider[serverId]
            .onEach { client -> subscribeEventsStream(client) }
            .catch { e -> Timber.e(e) }
            .launchIn(viewModelScope)
    }

    override fun onLifecycleStop() {
        eventsStream.cancel()
        badgesCounter.unlock(NavTarget.Events().route)
    }

    override fun refresh() {
        Timber.d("refresh events")
        events.clear()
        // aheadEvents resets because the reloaded list now covers what the stream had counted.
        _state.value = state.value?.copy(loading = Loading.Progress(), hasSome = true, aheadEvents = 0)
        process.cancel()
        // Each client emission builds a fresh source from the current filters and stores it for
        // loadMore.
        process = clientProvider[serverId]
            .map { client -> DetectorsSource(client, filterInterval.timeInterval(), loadSize, cameraId, eventTypeId, detectorId, sortDirection, smartEventType) }
            .onEach { eventsSource = it }
            .let { RefreshMapFlow(it, this) }
            .onEach { list ->
                if (initialLoad && list.isEmpty() && filterInterval == FilterInterval.default) {
                    // An empty first load with the default interval widens to the last 24 hours
                    // and reloads. initialLoad becomes false right after and the interval is no
                    // longer the default, so the retry runs once.
                    Timber.i("loaded empty initial events portion, increase load interval")
                    filterInterval = FilterInterval.LAST_24_HOURS
                    refresh()
                } else {
                    _state.value = state.value?.copy(loading = if (list.isEmpty()) Loading.Empty else Loading.Success(), refreshing = false, hasSome = list.size == loadSize)
                    events.addAll(list)
                }
                initialLoad = false
            }.catch { e ->
                Timber.e(e, "error load events")
                _state.value = state.value?.copy(loading = Loading.Error())
            }
            .launchIn(viewModelScope)
        // Only the event-type filter is saved, merged into the stored camera settings on the IO
        // dispatcher.
        if (rememberCameraSettings)
            viewModelScope.launch(Dispatchers.IO) {
                features.put(
                    features.get(serverId, cameraId).copy(eventTypeId = eventTypeId)
                )
            }
    }
}
