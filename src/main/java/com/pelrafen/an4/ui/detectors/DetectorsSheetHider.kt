/*
 * Hides the bottom sheet from non-suspending callers by launching the hide on the supplied scope.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.pelrafen.an4.ui.detectors

import androidx.compose.material3.ExperimentalMaterial3Api

import androidx.compose.material3.SheetState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DetectorsSheetHider(
    private val coroutineScope: CoroutineScope,
    private val sheetState: SheetState
) {

    operator fun invoke() {
        // SheetState.hide suspends, so it runs inside a launched coroutine.
        coroutineScope.launch {
            sheetState.hide()
        }
    }
}
