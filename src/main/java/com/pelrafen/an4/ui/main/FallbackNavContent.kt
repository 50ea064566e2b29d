/*
 * A navigation slot lambda for the placeholder screen, created once when the object is first read.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dummy.DummyView

object FallbackNavContent {
    /**
     * Shows DummyView, like DummyNavContent, but it is a separate instance.
     */
    val content: @Composable (Modifier) -> Unit = { DummyView() }
}
