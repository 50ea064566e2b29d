package com.pelrafen.model

import com.pelrafen.model.axxonnext.alerts.Severity

/**
 * Every field is nullable, so a reaction may lack severity, user or message.
 */
data class AlertReaction1(
    val severity: Severity?,
    val userName: String?,
    val message: String?
)
