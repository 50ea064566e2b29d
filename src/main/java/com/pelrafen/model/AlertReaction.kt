/*
 * Severity, user name and message of one reaction, each nullable.
 */
package com.pelrafen.model

import com.pelrafen.model.axxonnext.alerts.Severity

data class AlertReaction(
    val severity: Severity?,
    val userName: String?,
    val message: String?
)
