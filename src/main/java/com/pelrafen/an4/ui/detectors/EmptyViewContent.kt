/*
 * Shows two centred text buttons for an empty detectors view: one asks the model to refresh, and
 * the other opens the filters bottom sheet. The sheet opens the same way as from the filters
 * floating button, by launching the suspending SheetState.show() in the caller's scope.
 */
package com.pelrafen.an4.ui.detectors

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColumnScope.EmptyViewContent(
    model: DetectorsModel,
    coroutineScope: CoroutineScope,
    sheetState: SheetState,
) {
    // Modifier.align inside this block resolves against this inner Column's scope, not the outer
    // ColumnScope receiver.
    Column {
        TextButton(
            onClick = remember(model) {
                { model.refresh() }
            },
            modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
            content = { Text(stringResource(R.string.refresh)) }
        )
        // The lambda is keyed on scope and sheet state, so a changed scope or sheet gets a new
        // lambda instead of a stale capture.
        TextButton(
            onClick = remember(coroutineScope, sheetState) {
                {
                    coroutineScope.launch {
                        coroutineScope.launch {
                            sheetState.show()
                        }
                    }
                }
            },
            modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
            content = { Text(stringResource(R.string.filters)) })
    }
}
