/*
 * Contract for event sources: updates() emits AlarmEvent values as a Flow, while the listener
 * receives waiting, result and error callbacks.
 */
package com.pelrafen.an4.utils.periodic_updater

import com.pelrafen.model.AlarmEvent
import kotlinx.coroutines.flow.Flow

interface EventsReceiver<T> {

    enum class Method {
        HTTP, WS
    }

    interface Listener<T> {
        suspend fun onWaiting()
        suspend fun onResult(item: T? = null)
        suspend fun onError(t: Throwable)
    }

    var listener: Listener<T>?

    var periodMs: Long

    var filterBySources: Collection<String>

    var filterByTypes: Collection<String>

    fun updates(): Flow<AlarmEvent>
}
