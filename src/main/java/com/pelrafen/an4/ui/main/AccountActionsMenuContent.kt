/*
 * Builds the rows of the account actions menu from the current MainState and turns each tap into
 * an AccountAction handed to the caller's onAction. The composable invoke runs inside the menu's
 * ColumnScope and decides which rows appear from the state. The click handlers sit in the
 * companion object and take the state, the callback and the menu's MutableState<Boolean> as
 * arguments, so they hold no state of their own. Each handler writes false into that flag and only
 * then calls onAction.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.theme.Margin

/**
 * Entries of the account actions dropdown menu; every entry closes the menu before reporting its action.
 */
class AccountActionsMenuContent(
    private val state: MainState,
    private val onAction: (AccountAction) -> Unit,
    private val showAccountActionsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The switch-account row appears only with two or more accounts; with zero or one there is
        // nothing to switch to, so the row is left out.
        if (state.accounts.size > 1) {
            ListItemPro(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = Margin.t),
                title = stringResource(id = R.string.switch_account),
                icon = { Icon(iconz.AccountCircle, contentDescription = null) }
            ) {
                onDialogAccountsClicked(
                    onAction, showAccountActionsDialog
                )
            }
        }
        // The add-server row has no condition and is shown in every state.
        ListItemPro(
            modifier = Modifier.padding(
                horizontal = 0.dp,
                vertical = Margin.t
            ),
            title = stringResource(id = R.string.add_server),
            icon = { Icon(iconz.Add, contentDescription = null) }
        ) {
            onLoginClicked(onAction, showAccountActionsDialog)
        }
        // Logout is offered when either the cloud id or the server id passes valid(), so a state
        // with neither id shows only the other rows.
        if (state.cloudId.valid() || state.serverId.valid()) {
            ListItemPro(
                modifier = Modifier.padding(
                    horizontal = 0.dp,
                    vertical = Margin.t
                ), title = stringResource(id = R.string.logout),
                textColor = MaterialTheme.colorScheme.errorContainer,
                icon = { Icon(iconz.ExitToApp, contentDescription = null) }
            ) {
                onLogoutClicked(state, onAction, showAccountActionsDialog)
            }
        }
    }

    companion object {
        /**
         * Sends a Logout for the active account; for example, when isCloudAccount() is true it
         * sends ListItem(id = cloudId, isCloud = true), otherwise ListItem(id = serverId, isCloud
         * = false).
         */
        fun onLogoutClicked(
            state: MainState,
            onAction: (AccountAction) -> Unit,
            showAccountActionsDialog: MutableState<Boolean>,
        ) {
            // Both the id and the isCloud flag come from isCloudAccount(), so they always agree.
            val server = MainState.ListItem(
                id = if (state.isCloudAccount()) state.cloudId else state.serverId,
                isCloud = state.isCloudAccount()
            )
            showAccountActionsDialog.value = false
            onAction.invoke(AccountAction.Logout(server))
        }

        fun onDialogAccountsClicked(
            onAction: (AccountAction) -> Unit,
            showAccountActionsDialog: MutableState<Boolean>,
        ) {
            showAccountActionsDialog.value = false
            // DialogAccounts carries no data; choosing which account to switch to is left to
            // whatever handles the action.
            onAction.invoke(AccountAction.DialogAccounts())
        }

        fun onLoginClicked(
            onAction: (AccountAction) -> Unit,
            showAccountActionsDialog: MutableState<Boolean>,
        ) {
            showAccountActionsDialog.value = false
            onAction.invoke(AccountAction.Login())
        }
    }
}
