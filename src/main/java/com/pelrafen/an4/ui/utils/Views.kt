/*
 * Holds small Compose pieces shared by screens: an info icon button, a no-connection message with
 * a retry button, and a layout that lays a modal bottom sheet over other content. Callers own all
 * state. The sheet layout only reads the SheetState it is given and hides it on dismissal, so
 * opening the sheet is always the caller's show() call.
 */
package com.pelrafen.an4.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.launch

/** A small "i" button. */
@Composable
fun InfoButton(onClick: () -> Unit) = IconButton(onClick = onClick) {
    Icon(iconz.Info, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

/** Shown when the server cannot be reached, with a retry button. */
@Composable
fun NoConnectionView(onRetry: () -> Unit) = Column(
    Modifier.padding(Margin.L),
    Arrangement.spacedBy(Margin.M),
    Alignment.CenterHorizontally,
) {
    Icon(iconz.LinkOff, contentDescription = null, Modifier.size(Size.Ms), tint = MaterialTheme.colorScheme.error)
    Text(stringResource(R.string.no_connection), style = MaterialTheme.typography.bodyMedium)
    OutlinedButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
}

/** [content] with a modal bottom sheet that [sheetState]'s show() and hide() open and close. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalBottomSheetLayout(
    sheetState: SheetState,
    sheetContent: @Composable ColumnScope.() -> Unit,
    content: @Composable () -> Unit,
) = Box {
    content()
    // The sheet is composed while it is visible or while it is animating toward a non-hidden
    // value. A show() call changes targetValue first, so ModalBottomSheet enters composition
    // before it appears. The sheet stays composed until hide() has finished animating.
    if (sheetState.isVisible || sheetState.targetValue != SheetValue.Hidden) {
        // The scope is remembered inside the if, so it is cancelled when the sheet leaves
        // composition.
        val scope = rememberCoroutineScope()
        // A swipe down or a tap outside the sheet animates it closed. hide() suspends, so it has
        // to be launched in a coroutine.
        ModalBottomSheet(onDismissRequest = { scope.launch { sheetState.hide() } }, sheetState = sheetState, content = sheetContent)
    }
}
