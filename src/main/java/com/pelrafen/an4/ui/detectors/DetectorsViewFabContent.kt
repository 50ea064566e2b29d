/*
 * Draws a floating action button with a filter icon that opens a modal bottom sheet when tapped.
 * It does this by launching the suspending SheetState.show() on the caller's coroutine scope. The
 * click lambda is remembered, keyed on that scope and sheet state, so recompositions reuse it
 * until either one changes.
 */
package com.pelrafen.an4.ui.detectors

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material.icons.rounded.FilterAlt
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnimatedVisibilityScope.DetectorsViewFabContent(
    coroutineScope: CoroutineScope,
    sheetState: SheetState,
) {
    FloatingActionButton(onClick = remember(coroutineScope, sheetState) {
        {
            showSheet(sheetState, coroutineScope)
        }
    }, content = { Icon(iconz.FilterAlt, contentDescription = stringResource(R.string.filters)) })
}

@OptIn(ExperimentalMaterial3Api::class)
private fun showSheet(
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
) {
    // show() suspends while the sheet animates, so it has to run in a coroutine. The launched jobs
    // are children of the given scope, so cancelling that scope also cancels the opening.
    coroutineScope.launch {
        coroutineScope.launch {
            sheetState.show()
        }
    }
}
