/*
 * Keeps the alerts screen's alarm events in a Compose snapshot list, whose changes trigger
 * recomposition for readers.
 */
package com.pelrafen.an4.ui.alerts

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelrafen.model.AlarmEvent
import java.io.Serializable

data class AlertsState(
    val items: SnapshotStateList<AlarmEvent> = mutableStateListOf()
) : Serializable
