/*
 * Starts a face search on the given cameras and turns its reply, logged as the search id, into a
 * flow of event lists. Nothing runs until collection. The one searchFace value goes with the limit
 * to the inherited result, and flatMapConcat keeps that output in order.
 */
package com.pelrafen.an4.utils.archive_search

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.SearchType
import com.pelrafen.model.axxonnext.SearchEvent
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

@OptIn(FlowPreview::class)
class SearcherFace (api: ClientApi.Search?) : Searcher(api) {

    override val searchType = SearchType.face

    /**
     * accuracy reaches the server unchanged as biometryThreshold.
     */
    suspend fun start(timeFrom: Long, timeTo: Long, limit: Long, content: String,
                      cameraIds: Set<String>, accuracy: Float = 0.5f) :
            Flow<List<SearchEvent>> {

        if (api == null)
            // Without an API, collectors get exactly one empty list rather than an empty flow.
            return flowOf(emptyList())
        Timber.i("start search for content size=${content.length}")
        return flow { //запуск на сервере
            emit(api.searchFace(
                timeFrom = timeFrom,
                timeTo = timeTo,
                content = content,
                cameraIds = cameraIds,
                biometryThreshold = accuracy
            ))
        }
            .onEach {
                Timber.i("${searchType.name} search started for searchId=$it")
            }
            .flatMapConcat { //обработка на сервере
                result(it, limit, postponedTaskTimeoutMs = 0L)
            }
    }
}
