/*
 * The lambda is built when the object is first read; DebugView is called with no arguments.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.debug.DebugView

object DebugNavContent {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the debug screen.
     */
    val content: @Composable (Modifier) -> Unit = { DebugView() }
}
