/*
 * Adapts an alerts HTTP API to the ClientApi.Alerts interface for one server. The three query
 * methods each wrap a single API call in a cold Flow that runs on Dispatchers.IO. The four review
 * actions are suspend functions that build a request around the host-qualified camera id and
 * return the server's result flag. The private toAlarmEvent extension turns raw alarm events into
 * AlarmEvent and looks up camera names in the configuration. batchGetActiveAlerts splits a
 * multipart body into parts and parses each part as JSON.
 */
package com.pelrafen.api.axxonnext

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.StringUtils
import com.pelrafen.api.util.SuperclassExclusionStrategy
import com.pelrafen.api.util.processMultipartResponse
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Server
import com.pelrafen.model.axxonnext.AxxonNextAlarmEvent
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.axxonnext.alerts.Alert
import com.pelrafen.model.axxonnext.alerts.AlertState
import com.pelrafen.model.axxonnext.alerts.AlertStateRest
import com.pelrafen.model.axxonnext.alerts.BatchGetActiveAlertsRequest
import com.pelrafen.model.axxonnext.alerts.BatchGetActiveAlertsResponse
import com.pelrafen.model.axxonnext.alerts.BeginAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.Bookmark
import com.pelrafen.model.axxonnext.alerts.CancelAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.CompleteAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.ContinueAlertReviewRequest
import com.pelrafen.model.axxonnext.alerts.GetActiveAlertsRequest
import com.pelrafen.model.axxonnext.alerts.RaiseAlertRequest
import com.pelrafen.model.axxonnext.alerts.RaiseAlertResponse
import com.pelrafen.model.axxonnext.alerts.State
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import java.text.ParseException
import java.util.UUID

@OptIn(ExperimentalCoroutinesApi::class)
class AxxonNextAlerts(
    private val server: Server,
    internal val alertsApi: AxxonNextApi.Alerts,
    private val configuration: AxxonNextConfiguration
) : ClientApi.Alerts {

    /**
     * sourceId and entityId both hold the zone with hosts trimmed, and serverId comes from the
     * server this instance was built for.
     */
    private fun AxxonNextAlarmEvent.toAlarmEvent(): AlarmEvent {
        return AlarmEvent().apply {
            alertId = id()
            sourceId = StringUtils.trimHosts(zone)
            entityId = sourceId
            serverId = server.id
            detector = detectorName
            // Falls back to the trimmed zone when no configured camera matches it. Ids are
            // compared case-insensitively, in host-qualified form.
            entityName = configuration.cameras()
                .filter { StringUtils.withHosts(it.id).equals(zone,true) }
                .map { it.name }
                .firstOrNull() ?: sourceId
            // A "userAlert" entry in reasons takes priority over the event's own type. For
            // example, reasons ["userAlert"] with type "motion" gives "userAlert". Otherwise the
            // event type is copied, and an empty type stays empty.
            type = if (reasons.contains("userAlert")){
                "userAlert"
            } else if (this@toAlarmEvent.type.isNotEmpty()){
                this@toAlarmEvent.type
            } else {
                ""
            }

            // The state is always set to closed here, whatever the reaction says. The reaction
            // supplies the message, the reviewer, the severity and the priority.
            alertState = AlertState().apply {
                name = entityId
                state = State.closed
                message = reaction.message
                reviewer = reaction.user
                severity = reaction.severity
                priority = reaction.priority
            }

            // When raisedAt cannot be parsed, the stack trace is printed and the current UTC time
            // is used, so the event still gets a date.
            dateUtc = try {
                AxxonNextDateTime(raisedAt).dateUtc
            } catch (e: ParseException) {
                e.printStackTrace()
                AxxonNextDateTime.nowUtc().dateUtc
            }

            setRectangles(this@toAlarmEvent.rectangles)
        }
    }

    override fun alerts(
        camId: String,
        beginTime: Long,
        endTime: Long,
        offset: Int,
        count: Int
    ): Flow<List<AlarmEvent>> {
        // TimeHolder turns the begin and end times into the from and to values for this server.
        // Both endpoints below use them.
        val holder = AxxonNextClient.TimeHolder(server, beginTime, endTime)
        return flow {
            // An empty camId queries every camera. Any other value is passed on as given, with no
            // host qualification added.
            emit(if (camId.isEmpty()) {
                alertsApi.eventsAlertsAll(
                    from = holder.from,
                    to = holder.to,
                    offset = offset,
                    count = count
                )
            } else {
                alertsApi.eventsAlerts(
                    cameraAp = camId,
                    from = holder.from,
                    to = holder.to,
                    offset = offset,
                    count = count
                )
            })
        }.map { response -> response.events.map{ it.toAlarmEvent() } }
            .flowOn(Dispatchers.IO)

    }

    override fun batchGetActiveAlerts(): Flow<List<Alert>> {
        return flow {
            // flatMapConcat reads the parts in order, and each part yields one emission. Parts
            // whose alert list is empty are dropped, so collectors only ever see non-empty lists.
            emit(alertsApi.batchGetActiveAlerts(BatchGetActiveAlertsRequest()))
        }
            .flatMapConcat { responseBody ->
                responseBody.processMultipartResponse()
            }
            .map { part ->
                val string = part.data.readByteArray().decodeToString()
                // A new Gson is built for every part, with SuperclassExclusionStrategy applied to
                // both serialization and deserialization.
                val gson: Gson = GsonBuilder()
                    .addSerializationExclusionStrategy(SuperclassExclusionStrategy())
                    .addDeserializationExclusionStrategy(SuperclassExclusionStrategy())
                    .create()
                // The TypeToken carries the full target type into fromJson.
                val type = object : TypeToken<BatchGetActiveAlertsResponse>() {}.type
                gson.fromJson<BatchGetActiveAlertsResponse>(string, type).alerts
            }
            .filter { it.isNotEmpty() }
            .flowOn(Dispatchers.IO)
    }

    override suspend fun beginAlert(cameraId: String, alertId: String): Boolean {
        val request = BeginAlertReviewRequest().apply {
            cameraAp = StringUtils.withHosts(cameraId)
            this.alertId = alertId
        }
        return alertsApi.beginAlert(body = request).result
    }

    override suspend fun cancelAlert(cameraId: String, alertId: String): Boolean {
        val request = CancelAlertReviewRequest().apply {
            cameraAp = StringUtils.withHosts(cameraId)
            this.alertId = alertId
        }
        return alertsApi.cancelAlert(body = request).result
    }

    override suspend fun completeAlert(
        cameraId: String, alertId: String, alertState: AlertStateRest
    ): Boolean {
        val request = CompleteAlertReviewRequest().apply {
            cameraAp = StringUtils.withHosts(cameraId)
            this.alertId = alertId
            this.severity = alertState.severity
            // A bookmark is attached only when there is a message. Its id is a fresh random UUID,
            // so each completion call creates a distinct bookmark id.
            if (alertState.message.isNotEmpty()) {
                this.bookmark = Bookmark(text = alertState.message, user = alertState.reviewer, alertId = alertId, id = UUID.randomUUID().toString())
            }
        }
        return alertsApi.completeAlert(body = request).result
    }

    override suspend fun continueAlert(cameraId: String, alertId: String): Boolean {
        val request = ContinueAlertReviewRequest().apply {
            cameraAp = StringUtils.withHosts(cameraId)
            this.alertId = alertId
        }
        return alertsApi.continueAlert(body = request).result
    }

    override fun getActiveAlerts(cameraId: String): Flow<List<Alert>> {
        // The request body is built once, outside the flow, so every collection of the flow sends
        // the same object again.
        val body = GetActiveAlertsRequest().apply { cameraAp = StringUtils.withHosts(cameraId) }
        return flow {
            emit(alertsApi.getActiveAlerts(body = body))
        }.map { response -> response.alerts }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Unlike the review calls, this returns the whole response rather than just its result flag.
     */
    override suspend fun raiseAlert(cameraId: String): RaiseAlertResponse {
        return alertsApi.raiseAlert(
            body = RaiseAlertRequest().apply { cameraAp = StringUtils.withHosts(cameraId) }
        )
    }
}
