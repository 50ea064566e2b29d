package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.debug.DebugView

object ComposableSingletonsMainViewKt15 {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the debug screen.
     */
    val lambda_8: @Composable (Modifier) -> Unit = { DebugView() }
}
