package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.dummy.DummyView

object ComposableSingletonsMainViewKt2 {
    /**
     * Shows DummyView, like lambda_9, but it is a separate instance.
     */
    val lambda_10: @Composable (Modifier) -> Unit = { DummyView() }
}
