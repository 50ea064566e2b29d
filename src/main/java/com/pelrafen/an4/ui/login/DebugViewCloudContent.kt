package com.pelrafen.an4.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import com.pelrafen.utils.ui.theme.Margin

/**
 * Content of the cloud debug dialog: a list of prefilled cloud logins
 *
 * @param state The current login screen state
 * @param model The interface to the data
 * @param hideDebugDialog A lambda function to invoke to hide the "debug" dialog
 */
@Composable
fun DebugViewCloudContent(
    state: LoginViewState,
    model: LoginModel,
    hideDebugDialog: () -> Unit
) {
    // Lazy list, so only the visible rows are composed; an empty loginsCloud leaves the dialog
    // blank.
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(Margin.S),
    ) {
        // Resolves to this file's private buildLoginList; the direct dialog's function of the same
        // name is private to its own file.
        buildLoginList(state, model, hideDebugDialog)
    }
}

/**
 * Draw the prefilled cloud logins in a scrollable list
 * @param state The current login screen state
 * @param model The interface to the data
 * @param hideDebugDialog A lambda function to invoke to hide the "debug" dialog
 */
private fun LazyListScope.buildLoginList(
    state: LoginViewState,
    model: LoginModel,
    hideDebugDialog: () -> Unit,
) {
    // One row per cloud prefill, in list order; the row content also receives the whole list.
    items(
        items = state.loginsCloud,
        itemContent = cloudLoginItemContent(state.loginsCloud, model, hideDebugDialog)
    )
}
