/*
 * Keeps the state of a camera's events sheet and finds that camera's events of the last day. init
 * stores the server and camera. onActionClick switches between choosing a search and searching;
 * for a search it calls refresh, which cancels the search in progress and launches a new one in
 * viewModelScope that writes the found events into the state. Motion search types go through
 * VmdaModel with the figure drawn over the video, and any other type asks the server's detector
 * events. CameraEventsView and CameraEventsList observe the same LiveData and draw each event as a
 * tappable row with its time and detector.
 */
package com.pelrafen.an4.ui.cameraEvents

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.event.EventItemState
import com.pelrafen.an4.ui.search.vmda.VmdaModel
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.ui.utils.theme.Iconz
import com.pelrafen.an4.utils.AxxonNextEventSmartType
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.SearchType
import com.pelrafen.utils.ui.theme.Margin
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

/** What the camera's events sheet shows: the found events, or the choice of a search. */
sealed interface CameraEventsScreenState
/**
 * SearchEventsState is the screen that refresh fills with events; CameraSearchState is the one
 * SearchType.none selects in onActionClick, which starts no search.
 */
object SearchEventsState : CameraEventsScreenState
object CameraSearchState : CameraEventsScreenState

/**
 * Every change in the model goes through copy, so the constructor fields are carried from one
 * state to the next, while the two vars in the body are not.
 */
data class CameraEventsState(
    val searchType: SearchType = SearchType.detectors,
    val screenState: CameraEventsScreenState = SearchEventsState,
    val events: List<AlarmEvent> = emptyList(),
    val date: Long = 0L,
    val availableTypes: Set<SearchType> = setOf(SearchType.detectors, SearchType.moving, SearchType.line, SearchType.transition),
) {
    /**
     * Properties in the class body are outside the data class constructor, so copy, equals and
     * toString ignore them: each copy starts again with showEvents false and maxContentHeight 0,
     * and two states differing only here compare equal.
     */
    var showEvents = false
    var maxContentHeight = 0
}

/** The camera's events of the last day, found by the chosen search type; the VMDA figure drawn over the video. */
class CameraEventsModel(private val clientProvider: ClientProvider) : ViewModelBase<CameraEventsState>() {
    /**
     * The same LiveData as state, which the composables observe; only _state is written.
     */
    val screenState: LiveData<CameraEventsState> = state
    val vmdaModel = VmdaModel()
    /**
     * These stay -1 and empty until init; refresh uses whatever values are here when it runs.
     */
    private var serverId = -1L
    private var cameraId = ""
    /**
     * A plain Job at first, so refresh and cancel always have a job to cancel, even before any
     * search.
     */
    private var job: Job = Job()

    /**
     * Reads fall back to detectors while the state is null; a write copies the state with the new
     * type and takes effect on the next refresh, not at once.
     */
    var searchType: SearchType
        get() = state.value?.searchType ?: SearchType.detectors
        set(value) {
            _state.value = state.value?.copy(searchType = value)
        }

    /**
     * Sets the starting state at construction, so the state.value?.copy calls below find a value
     * instead of doing nothing.
     */
    init {
        _state.value = CameraEventsState()
    }

    /**
     * Only stores the ids for later searches; the smart types are counted in the log and kept
     * nowhere, and nothing is searched here.
     */
    fun init(serverId: Long, cameraId: String, smartType: AxxonNextEventSmartType) {
        this.serverId = serverId
        this.cameraId = cameraId
        Timber.d("camera events of $cameraId, ${smartType.containers.size} smart types")
    }

    fun refresh() {
        // Cancels the search still running, so only the latest launch writes events; the cancelled
        // one ends in onFailure and is only logged.
        job.cancel()
        // On any failure the error is only logged and the events shown stay as they were.
        job = viewModelScope.launch {
            runCatching {
                // The window is the last day up to now: with now = 100,000,000 ms it runs from
                // 13,600,000 to 100,000,000, since DateUtils.DAY_IN_MILLIS is 86,400,000.
                val now = System.currentTimeMillis()
                // Waits for the first client the provider emits for serverId, then stops listening
                // to it.
                val client = clientProvider[serverId].first()
                // A motion search finds the events whose object meets the figure drawn over the video.
                if (searchType.isVmda) vmdaModel.search(client, cameraId, searchType, now - DateUtils.DAY_IN_MILLIS, now)
                else client.events().detectors(now - DateUtils.DAY_IN_MILLIS, now, 0, 100, cameraId, "")
            }.onSuccess { _state.value = state.value?.copy(events = it) }.onFailure { Timber.e(it) }
        }
    }

    /**
     * Empties the list and returns to the events screen without searching; refresh has to be
     * called to fill it again.
     */
    fun prepareForRefresh() {
        _state.value = state.value?.copy(events = emptyList(), screenState = SearchEventsState)
    }

    /**
     * Stops the running search; the events already in the state stay.
     */
    fun cancel() = job.cancel()

    /** SearchType.none asks for the camera again (CameraSearchState); another type searches its events. */
    fun onActionClick(search: SearchType, callback: (CameraEventsScreenState) -> Unit) {
        // SearchType.none keeps the current type: with detectors chosen, onActionClick(none) moves
        // to CameraSearchState and searchType stays detectors, while onActionClick(moving) sets
        // moving and SearchEventsState.
        val screen = if (search == SearchType.none) CameraSearchState else SearchEventsState
        _state.value = state.value?.copy(screenState = screen, searchType = if (search == SearchType.none) searchType else search)
        // The callback learns the new screen before refresh starts, and only the events screen
        // starts a search.
        callback(screen)
        if (screen == SearchEventsState) refresh()
    }
}

/** The events panel beside the video; a tap on an event hands it on (the camera seeks to it). */
@Composable
fun CameraEventsView(
    modifier: Modifier = Modifier,
    model: CameraEventsModel,
    showFilter: Boolean,
    onDataChanged: (EventItemState?) -> Unit,
    onFilterChanged: (Boolean) -> Unit,
) {
    // Until the LiveData has a value the view draws from a fresh default state, whose showEvents
    // is false, so nothing shows.
    val state by model.screenState.observeAsState(CameraEventsState())
    // The list shows only while showEvents is set and the filter is hidden; a tap passes the
    // event's time with zero duration and then hides the filter.
    if (state.showEvents && !showFilter) CameraEventsList(modifier, model) {
        onDataChanged(EventItemState(unixTime = it.dateUtc, durationSec = 0))
        onFilterChanged(false)
    }
}

/**
 * The model's events in order, each row showing its time in the device's default date and time
 * format followed by its detector; the whole row is the tap target.
 */
@Composable
fun CameraEventsList(modifier: Modifier = Modifier, model: CameraEventsModel, onClick: (AlarmEvent) -> Unit = {}) {
    val state by model.screenState.observeAsState(CameraEventsState())
    // The formatter is taken again on each composition, in the default locale and time zone.
    val format = DateFormat.getDateTimeInstance()
    LazyColumn(modifier) {
        items(state.events) { event ->
            Text("${format.format(Date(event.dateUtc))}  ${event.detector}",
                Modifier.fillMaxWidth().clickable { onClick(event) }.padding(Margin.m))
        }
    }
}

/** Opens the camera's events. */
@Composable
fun SearchButton(onClick: () -> Unit) = SmallFloatingActionButton(onClick = onClick) { Icon(Iconz.Search, contentDescription = null) }
