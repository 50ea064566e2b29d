package com.pelrafen.model.axxonnext

import com.pelrafen.model.axxonnext.alerts.Priority
import com.pelrafen.model.axxonnext.alerts.Severity

/** An alert from the archive's alert history. */
class AxxonNextAlarmEvent(
    private val id: String = "",
    val zone: String = "",
    val detectorName: String? = null,
    val reasons: List<String> = emptyList(),
    val type: String = "",
    val reaction: Reaction = Reaction(),
    val raisedAt: String = "",
    val rectangles: List<AxxonNextDetectorEvent.Rectangle> = emptyList(),
) {
    fun id() = id

    class Reaction(
        val message: String = "",
        val user: String = "",
        val severity: Severity = Severity.unclassified,
        val priority: Priority = Priority.none,
    )
}
