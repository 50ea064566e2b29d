/*
 * Plays or stops one grid item's video from the shared view state, depending on a shared play flag
 * and whether the grid is scrolling. Starts are staggered and launched on the given scope, so this
 * call returns at once.
 */
package com.pelrafen.an4.ui.debug

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.pelrafen.an4.utils.video.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import timber.log.Timber

class GridItemPlayback(
    private val lazyGridState: LazyGridState,
    private val index: Int,
    private val scope: CoroutineScope,
    private val playState: MutableState<Boolean>,
    private val item: Int,
    private val videoViewState: MutableState<VideoView?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(glScope: CoroutineScope) {
        if (playState.value && !lazyGridState.isScrollInProgress) {
            // Stagger start by the item's offset from the first visible item
            val delayMs = (index - lazyGridState.firstVisibleItemIndex) * 500
            Timber.d("play $index, delay=$delayMs ms")

            glScope.launch {
                delay(delayMs.toDuration(DurationUnit.MILLISECONDS))
                // The state is read after the delay, so a view released in the meantime is
                // skipped.
                videoViewState.value?.play(item)
            }
        } else {
            Timber.d("stop $index")
            videoViewState.value?.stop()
        }
    }
}
