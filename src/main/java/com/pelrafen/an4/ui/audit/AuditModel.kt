/*
 * Loads a server's audit entries for the filter interval in pages of 50, appending each page to
 * the inherited events list and publishing the loading and paging flags through the inherited
 * state. refresh empties the list and loads again from offset zero, while loadMore asks for the
 * page after the entries already held. Every load cancels the request still running before
 * starting its own.
 */
package com.pelrafen.an4.ui.audit

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.events.EventsModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

/** The audit log of a server over the filter interval, newest first, a page at a time. */
class AuditModel(private val clientProvider: ClientProvider, prefs: Prefs, analytics: Analytics) :
    EventsModelBase(clientProvider, prefs, analytics) {
    private val pageSize = 50

    /**
     * Both lifecycle hooks do nothing, so the audit list starts or stops no work with the screen's
     * lifecycle.
     */
    override fun onLifecycleStart() = Unit

    override fun onLifecycleStop() = Unit

    override fun refresh() {
        events.clear()
        load()
    }

    fun loadMore() = load()

    private fun load() {
        val interval = filterInterval.timeInterval()
        // The offset is the number of entries already loaded. After two full pages events holds
        // 100, so the next request asks for 50 entries starting at 100.
        val offset = events.size
        _state.value = state.value?.copy(loading = Loading.Progress(), hasSome = false, hasChanges = false)
        // Cancelling the running collection first keeps an older request from appending its page
        // after this one has begun.
        process.cancel()
        process = clientProvider[serverId]
            .map { it.events().audit(interval.begin, interval.end, offset, pageSize) }
            .onEach { page ->
                events.addAll(page)
                // hasSome is true only for a full page: 50 of 50 means more may follow, while 37
                // means the end was reached. A list that is still empty after the page shows
                // Empty.
                _state.value = state.value?.copy(
                    loading = if (events.isEmpty()) Loading.Empty else Loading.Success(),
                    hasSome = page.size == pageSize,
                )
            }
            .catch {
                Timber.e(it, "error load audit")
                // The entries already loaded stay in events; only the loading state turns to
                // Error.
                _state.value = state.value?.copy(loading = Loading.Error(it))
            }
            .launchIn(viewModelScope)
    }
}
