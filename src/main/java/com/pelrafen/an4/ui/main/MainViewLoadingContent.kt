/*
 * A spinner overlay for the shell, kept as one object-held lambda so AnimatedVisibility gets the
 * same content instance on each recomposition.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object MainViewLoadingContent {

    /**
     * Fills the whole animated area and centres the spinner. The AnimatedVisibilityScope receiver
     * limits it to animated content.
     */
    val content: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Indeterminate, since loading reports no progress.
            CircularProgressIndicator()
        }
    }
}
