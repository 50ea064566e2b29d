/*
 * Runs the license-plate search behind the plate search screen. The plate setter stores the query
 * in plateSearchState and calls hasChanges. refresh builds a search flow from the latest client:
 * it turns the plate into a wildcard pattern and starts a SearcherAuto search limited to 100 and
 * to the filter interval and camera. It then converts the results to AlarmEvents, sorts them
 * newest first, replaces events, and moves the inherited state to success, empty or error.
 */
package com.pelrafen.an4.ui.search.plate

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.search.PlateSearchState
import com.pelrafen.an4.ui.search.SearchModel
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.archive_search.SearcherAuto
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.util.EmptyResultException
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Bounds
import com.pelrafen.model.axxonnext.DetectorType
import com.pelrafen.model.axxonnext.SearchEvent
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import javax.inject.Inject
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class PlateModel @Inject constructor(
    clientProvider: ClientProvider,
    prefs: Prefs,
    analytics: Analytics
) : SearchModel(clientProvider, prefs, analytics) {

    private val _plateSearchState = MutableLiveData<PlateSearchState>()
    val plateSearchState: LiveData<PlateSearchState> = _plateSearchState

    init {
        Timber.d("init $this")
        analytics.screenShown("Plate search")
        fillFilterValuesCameras()
        hasChanges()

        _plateSearchState.value = PlateSearchState()
    }

    override val detectorTypes: List<DetectorType> = listOf(DetectorType.LprDetector)

    var plate = ""
        set(value) {
            field = value
            Timber.d("set plate to $value")
            // Depends on init having set a state, since a null value would stay null after the
            // safe copy.
            _plateSearchState.value = plateSearchState.value?.copy(regexp = value)
            hasChanges()
        }

    override fun refresh() {
        _state.value = state.value?.copy(loading = Loading.Progress())
        // Cancels the previous flow first, so that an older search cannot later overwrite events
        // or state.
        process.cancel()
        process = clientProvider
            .last
            .filter { it.searchApi() != null }
            .map { SearcherAuto(it.searchApi()) }
            // start search
            .flatMapConcat { searcher ->
                val search = when {
                    // An empty query matches everything; "AB12" becomes "*AB12*", while "AB*" or
                    // "A?12" pass through unchanged.
                    plate.isEmpty() -> "*"
                    !plate.contains("*") && !plate.contains("?") -> "*$plate*"
                    else -> plate
                }
                searcher.start(
                    timeFrom = filterInterval.timeInterval().begin,
                    timeTo = filterInterval.timeInterval().end,
                    limit = 100L,
                    cameraId = cameraId,
                    plate = search
                )
            }
            .map { list -> list.map { it.toAlarmEvent() } }
            .map { list -> list.sortedBy { -it.dateUtc } }
            .onEach { list ->
                _state.value = state.value?.copy(
                    loading = when {
                        list.isNotEmpty() -> Loading.Success()
                        else -> Loading.Empty
                    },
                    refreshing = false
                )
                // Each emission replaces the list rather than appending to it.
                events.clear()
                events.addAll(list)
            }
            .catch {
                Timber.e(it, "error get search results")
                events.clear()
                _state.value = state.value?.copy(
                    loading = if (it is EmptyResultException) Loading.Empty else Loading.Error(),
                    refreshing = false
                )
            }
            .launchIn(viewModelScope)
    }

    private fun SearchEvent.toAlarmEvent(): AlarmEvent {
        return object : AlarmEvent() {
            /**
             * The event's bounds holds only the single detected position.
             */
            override var bounds: List<Bounds> = listOf(position)
        }.apply {
            this.sourceId = StringUtils.trimHosts(origin)
            // entityId reuses the trimmed source id.
            this.entityId = this.sourceId
            this.dateUtc = time.dateUtc
            this.description = plates.joinToString(", ")
            this.type = "Plate"
        }
    }
}
