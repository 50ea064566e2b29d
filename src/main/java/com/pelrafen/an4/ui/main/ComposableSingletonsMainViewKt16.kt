package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dummy.DummyView

object ComposableSingletonsMainViewKt16 {
    /**
     * Shows DummyView, like lambda_10, but it is a separate instance.
     */
    val lambda_9: @Composable (Modifier) -> Unit = { DummyView() }
}
