/*
 * Renders archiveLoadingView from the timeline state's archiveLoading value whenever invoked
 * inside an AnimatedVisibility content scope.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.camera.TimelineState

class ArchiveLoadingContent(private val state: TimelineState) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        archiveLoadingView(state.archiveLoading)
    }
}
