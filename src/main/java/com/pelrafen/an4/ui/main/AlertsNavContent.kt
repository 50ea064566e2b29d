/*
 * The object and its lambda are created when first read; AlertsView is called with no arguments.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.alerts.AlertsView

object AlertsNavContent {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the alerts screen.
     */
    val content: @Composable (Modifier) -> Unit = { AlertsView() }
}
