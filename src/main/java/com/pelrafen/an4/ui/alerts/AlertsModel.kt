/*
 * Keeps a Compose-observable list of alarm events for one server, optionally narrowed to one
 * camera, by combining a one-shot load with a live events channel. refresh clears the list,
 * restarts the channel listener, then loads active alerts and, when withArchive is set, archived
 * alerts, adding only ids not yet listed. The listener appends new alerts and swaps in updated
 * copies when an alert's state changes. Lifecycle start and stop bracket the listener with a lock
 * and unlock of the Alerts badge counter.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.events.EventsModelBase
import com.pelrafen.an4.utils.BadgesCounter
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.api.common.Client
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.deepCopy
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Bounds
import com.pelrafen.model.Event
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertStateWS
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.ui.Loading
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import timber.log.Timber

class AlertsModel @Inject constructor(
    private val clientProvider: ClientProvider,
    private val prefs: Prefs,
    private val analytics: Analytics,
    private val badgesCounter: BadgesCounter,
) : EventsModelBase(clientProvider, prefs, analytics) {
    val alerts = mutableStateListOf<AlarmEvent>()

    /**
     * Starting as an empty Job lets cancel run before the first subscription without a null check.
     */
    private var eventsStream: Job = Job()
    private var eventsRefresh: Job = Job()

    private fun subscribeEventsStream() {
        // Cancelling first keeps one listener alive, so lifecycle start and refresh never both add
        // the same events.
        eventsStream.cancel()
        // flatMapConcat listens to one client's channel at a time, and clients whose events
        // channel is null are skipped.
        eventsStream = clientProvider[serverId]
            .filter { it.events().eventsChannel() != null }
            .flatMapConcat { client ->
                client.events().eventsChannel()!!.listen()
                    .filter { it is AlertStateWS || it is Alert }
                    .flowOn(Dispatchers.IO)
                    .onEach { event ->
                        when (event) {
                            is Alert -> {
                                val alarm = event.toAlarmEvent(client)
                                // An empty cameraId accepts alerts from every camera.
                                if (cameraId.isEmpty() || alarm.sourceId == cameraId) {
                                    alerts.add(alarm)
                                }
                            }

                            is AlertStateWS -> {
                                // Gives -1 when the alert is not in the list.
                                val index = alerts.indexOfFirst { it.alertId == event.id() }
                                // state updates apply only while the filter interval reaches the present
                                val timeFilterValid = filterInterval.timeInterval().end > Date().time - 1000

                                // Unknown ids and filter intervals ending more than a second ago
                                // are only logged; with an interval end 5000 ms in the past, 5000
                                // ms is not within 1000 ms, so the update is ignored.
                                if (index < 0 || index > alerts.lastIndex || !timeFilterValid) {
                                    Timber.i("unhandled alert state: $event")
                                } else {
                                    val state = event.toAlertState()
                                    // Removing and reinserting are list changes the state list
                                    // reports, while setting alertState on the held item alone
                                    // would not be.
                                    val item = alerts.removeAt(index).apply { alertState = state }

                                    // An item not matching the current camera stays removed.
                                    if (cameraId.isEmpty() || item.sourceId == cameraId) {
                                        try {
                                            // If deepCopy throws or returns null, the error is
                                            // logged and the item is left out of the list.
                                            alerts.add(index, item.deepCopy()!!)
                                        } catch (e: Exception) {
                                            Timber.e(e, "feix error")
                                        }
                                    }
                                }
                            }
                        }
                    }
            }.catch { e ->
                Timber.e(e, "error events stream")
            }.launchIn(viewModelScope)
    }

    override fun onLifecycleStart() {
        // Locks before subscribing; onLifecycleStop undoes this in reverse order.
        badgesCounter.lock(NavTarget.Alerts().route)
        subscribeEventsStream()
    }

    override fun onLifecycleStop() {
        eventsStream.cancel()
        badgesCounter.unlock(NavTarget.Alerts().route)
    }

    override fun refresh() {
        Timber.d("refresh alerts")
        // If state holds no value, the safe-call copy leaves it null.
        _state.value = state.value?.copy(loading = Loading.Progress())
        // Clearing before resubscribing keeps events that arrive after refresh from landing among
        // stale entries.
        alerts.clear()

        subscribeEventsStream()

        eventsRefresh.cancel()
        eventsRefresh = clientProvider[serverId]
            .filter { it.alerts() != null }
            .flatMapConcat { client ->
                val activeAlerts = client.alerts()!!.batchGetActiveAlerts()
                    .map {
                        it
                            .map { it.toAlarmEvent(client) }
                            .filter {
                                cameraId.isEmpty() || it.sourceId == cameraId
                            }.filter {
                                // Active alerts are narrowed here by the interval, while the
                                // archive request passes camera and interval bounds as arguments.
                                filterInterval.timeInterval().contains(it.dateUtc)
                            }
                    }.onEach {
                        Timber.d("loaded active alerts: ${it.size}")
                    }.catch { e ->
                        Timber.e(e, "load active alerts error")
                        // An empty list on failure lets the other source still load and the outer
                        // onEach still report Success.
                        emit(emptyList())
                    }
                val archiveAlerts = client.alerts()!!.alerts(
                    cameraId,
                    filterInterval.timeInterval().begin,
                    filterInterval.timeInterval().end,
                    0,
                    50
                ).onEach {
                    Timber.d("loaded last alerts: ${it.size}")
                }.catch { e ->
                    Timber.e(e, "load last alerts error")
                    emit(emptyList())
                }
                // merge delivers each source's list as it arrives, so the outer onEach runs once
                // per list and sets Success after the first.
                if (withArchive) merge(activeAlerts, archiveAlerts) else activeAlerts
            }.flowOn(Dispatchers.IO)
            .onEach { loaded ->
                // skip alerts that are already in the list
                alerts.addAll(loaded.filterNot { a -> alerts.any { it.alertId == a.alertId } })
                _state.value = state.value?.copy(loading = Loading.Success())
            }.catch { e ->
                Timber.e(e, "error load alerts")
                _state.value = state.value?.copy(loading = Loading.Error())
            }.launchIn(viewModelScope)
    }

    init {
        analytics.screenShown("Alerts")
    }
}

/**
 * Builds an anonymous AlarmEvent whose bounds are taken from the alert.
 */
fun Alert.toAlarmEvent(client: Client): AlarmEvent =
    object : AlarmEvent() {
        override var bounds: List<Bounds> = this@toAlarmEvent.bounds()
    }.also {
        // Derived from the id string's hashCode, so two distinct ids can share a value.
        it._id = id().hashCode().toLong()
        it.alertId = id()
        it.dateUtc = time()
        it.entityId = StringUtils.trimHosts(cameraId())
        it.serverId = client.server.id
        it.type = "alert"
        it.sourceId = StringUtils.trimHosts(cameraId())
        it.detector = description()
        it.alertState = state()
        // Looked up through the client's configuration using the trimmed camera id.
        it.entityName = client.configuration().getNameById(it.sourceId)
    }
