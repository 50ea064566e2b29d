/*
 * Exposes MulticamView as a composable lambda that takes a Modifier but does not forward it.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.multicam.MulticamView

object MulticamNavContent {
    val content: @Composable (Modifier) -> Unit = { MulticamView() }
}
