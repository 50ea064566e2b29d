package com.pelrafen.an4.ui.alerts

import com.pelrafen.api.common.Client
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.Bounds
import com.pelrafen.model.axxonnext.alerts.Alert

fun Alert.toAlarmEvent(client: Client): AlarmEvent =
    object : AlarmEvent() {
        override var bounds: List<Bounds> = this@toAlarmEvent.bounds()
    }.also {
        // Hash of the alert id, so two different alerts can end up with the same _id.
        it._id = id().hashCode().toLong()
        it.alertId = id()
        it.dateUtc = time()
        it.entityId = StringUtils.trimHosts(cameraId())
        it.serverId = client.server.id
        it.type = "alert"
        it.sourceId = StringUtils.trimHosts(cameraId())
        it.detector = description()
        it.alertState = state()
        // Reads the sourceId set above, so this line must stay after that assignment.
        it.entityName = client.configuration().getNameById(it.sourceId)
    }
