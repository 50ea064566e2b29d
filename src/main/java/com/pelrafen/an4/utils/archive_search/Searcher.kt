/*
 * Polls a search that runs on the server and turns the repeated searchResult calls into a cold
 * Flow that emits the growing list of hits. The subclass supplies searchType and starts the
 * search, so result is collected only once a searchId exists. Each collection runs its own polling
 * loop and its own timeout clock.
 */
package com.pelrafen.an4.utils.archive_search

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.EmptyResultException
import com.pelrafen.model.SearchType
import com.pelrafen.model.axxonnext.SearchEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.util.concurrent.TimeoutException

/** An archive search on a server: started by the subclass, its hits read here. */
abstract class Searcher(protected val api: ClientApi.Search?) {

    abstract val searchType: SearchType

    /**
     * Asks for the hits of searchId until the search ends or limit hits are found, every POLL_MS, and emits them
     * each time there are more. A search that ends with none throws EmptyResultException. postponedTaskTimeoutMs
     * bounds the wait for a search the server keeps running (TimeoutException); 0 waits as long as it runs.
     */
    fun result(searchId: String, limit: Long, postponedTaskTimeoutMs: Long): Flow<List<SearchEvent>> = flow {
        // With no api the flow completes without emitting anything and without
        // EmptyResultException.
        val api = api ?: return@flow
        val start = System.currentTimeMillis()
        var shown = 0
        while (true) {
            val result = api.searchResult(searchId, limit)
            // Emits only when the list grows, and always the full list, not just the new hits.
            // Example: polls returning 3, 3 and 5 hits emit twice.
            if (result.events.size > shown) {
                shown = result.events.size
                emit(result.events)
            }
            if (result.complete || shown >= limit) break
            // The clock starts when collection starts, so the timeout includes the time spent in
            // the polls themselves.
            if (postponedTaskTimeoutMs > 0 && System.currentTimeMillis() - start > postponedTaskTimeoutMs) {
                throw TimeoutException("${searchType.name} search $searchId still runs")
            }
            delay(POLL_MS)
        }
        if (shown == 0) throw EmptyResultException()
    }

    companion object {
        const val POLL_MS = 500L
    }
}
