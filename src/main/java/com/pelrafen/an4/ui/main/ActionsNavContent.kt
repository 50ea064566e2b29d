/*
 * Kotlin builds this object, and with it the lambda, on first access; ActionsView is called with
 * no arguments.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.actions.ActionsView

object ActionsNavContent {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the actions screen.
     */
    val content: @Composable (Modifier) -> Unit = { ActionsView() }
}
