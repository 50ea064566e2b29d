package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.alerts.AlertsView

object ComposableSingletonsMainViewKt11 {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the alerts screen.
     */
    val lambda_4: @Composable (Modifier) -> Unit = { AlertsView() }
}
