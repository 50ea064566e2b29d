/*
 * Shows a dialog body where alarm events are swiped through one per page, starting at the page
 * given by the current index. Each page is an EventDetailView that forwards actions to the shared
 * callback. Starting a review scrolls the pager back to page zero from a coroutine in the supplied
 * scope. A page indicator sits under the pager only when there is more than one event.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelrafen.model.AlarmEvent
import com.pelrafen.utils.ui.PagerIndicator2
import com.pelrafen.utils.ui.theme.Margin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class EventDetailDialogContent(
    private val currentIndex: State<Int>,
    private val events: List<AlarmEvent>,
    private val underCamera: Boolean,
    private val onAction: (Action) -> Boolean,
    private val coroutineScope: CoroutineScope
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") columnScope: ColumnScope) {
        // initialPage is read only when the state is first created, so later changes to
        // currentIndex do not move the pager.
        val pagerState = rememberPagerState(
            initialPage = currentIndex.value,
            pageCount = { events.size }
        )
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalPager(state = pagerState) { page ->
                EventDetailView(
                    modifier = Modifier.padding(Margin.m),
                    event = events[page],
                    underCamera = underCamera,
                    function = onAction,
                    onReviewStart = { scrollToFirstPage(coroutineScope, pagerState) }
                )
            }
            Spacer(Modifier.size(Margin.mx))
            if (pagerState.pageCount > 1) PagerIndicator2(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                pagerState = pagerState
            )
        }
    }

    private fun scrollToFirstPage(coroutineScope: CoroutineScope, pagerState: PagerState) {
        coroutineScope.launch {
            // Jumps to page 0 without animation after a 300 ms wait, whichever page the review
            // started on.
            delay(300)
            pagerState.scrollToPage(0)
        }
    }
}
