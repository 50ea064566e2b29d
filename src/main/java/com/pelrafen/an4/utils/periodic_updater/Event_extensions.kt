/*
 * Maps device-specific events onto the common AlarmEvent: a detector event copies its camera,
 * detector, type and time fields, while an Intellect event hands its conversion to an
 * IntellectClient.
 */
package com.pelrafen.an4.utils.periodic_updater

import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.axxonnext.AxxonNextDetectorEvent
import com.pelrafen.model.intellect.IntellectEvent

fun AxxonNextDetectorEvent.toAlarmEvent(): AlarmEvent {
    return AlarmEvent().also {
        it.entityId = this.cameraId()
        // EventsUpdaterWS filters by sourceId
        it.sourceId = it.entityId
        it.detector = this.detectorId
        it.type = this.getType()
        it.dateUtc = this.time()
    }
}

fun IntellectEvent.toAlarmEvent(client: IntellectClient): AlarmEvent {
    return client.toAlarmEvent(this)
}
