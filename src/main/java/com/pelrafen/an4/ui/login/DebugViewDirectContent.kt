package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelrafen.utils.ui.theme.Margin

/**
 * Content of the direct debug dialog: a list of prefilled direct logins
 *
 * @param state The current login screen state
 * @param model The interface to the data
 * @param hideDebugDialog A lambda function to invoke to hide the "debug" dialog
 */
@Composable
fun DebugViewDirectContent(
    state: LoginViewState,
    model: LoginModel,
    hideDebugDialog: () -> Unit
) {
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(Margin.S),
    ) {
        buildLoginList(state, model, hideDebugDialog)
    }
}

/**
 * Draw the prefilled direct logins in a scrollable list
 * @param state The current login screen state
 * @param model The interface to the data
 * @param hideDebugDialog A lambda function to invoke to hide the "debug" dialog
 */
private fun LazyListScope.buildLoginList(
    state: LoginViewState,
    model: LoginModel,
    hideDebugDialog: () -> Unit,
) {
    // One clickable row per direct prefill, in list order; an empty list shows no rows.
    items(state.loginsDirect) { login ->
        Column(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Fill the direct login fields from the chosen prefill and close the dialog
                    model.urlDirect = login.url
                    // The password is copied into the model here, but the row below shows only
                    // hint, url and email.
                    model.userDirect = login.email
                    model.paswDirect = login.passw
                    // The dialog is hidden only after all three fields are set, so it closes with
                    // the form already filled.
                    hideDebugDialog()
                }
                .padding(Margin.M),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hint is optional: when it is empty the title line is left out and the url
            // becomes the first line.
            if (login.hint.isNotEmpty()) {
                Text(
                    login.hint,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Text(
                login.url, style = MaterialTheme.typography.labelSmall
            )
            Text(
                login.email, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
