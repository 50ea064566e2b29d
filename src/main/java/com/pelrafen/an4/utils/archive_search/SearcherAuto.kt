/*
 * Starts a plate search through the search API and turns its reply into a flow of event lists. The
 * flow is cold, so searchPlate runs only on collection. Its one value is logged and passed with
 * the limit to the inherited result, whose output is collected in order.
 */
package com.pelrafen.an4.utils.archive_search

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.SearchType
import com.pelrafen.model.axxonnext.SearchEvent
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

@OptIn(FlowPreview::class)
class SearcherAuto (api: ClientApi.Search?) : Searcher(api) {

    override val searchType = SearchType.auto

    fun start(timeFrom: Long, timeTo: Long, limit: Long, cameraId: String = "", plate: String = "*") :
            Flow<List<SearchEvent>> {

        if (api == null)
            // Without an API this flow completes with no emissions.
            return flow {}
        Timber.i("start ${searchType.name} search..")
        return flow { //запуск на сервере
            emit(api.searchPlate(
                timeFrom = timeFrom,
                timeTo = timeTo,
                cameraId = cameraId,
                plate = plate
            ))
        }
            .onEach {
                Timber.i("auto search started")
            }
            .flatMapConcat { //обработка на сервере
                result(it, limit, postponedTaskTimeoutMs = 0L)
            }
    }
}
