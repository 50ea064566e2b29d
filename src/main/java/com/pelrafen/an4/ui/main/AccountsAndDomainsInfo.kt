/*
 * Shows an info button that, when tapped, reports a ServerInfo action for the state's server id.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable

import com.pelrafen.an4.ui.utils.InfoButton

class AccountsAndDomainsInfo(
    private val onAction: (AccountAction) -> Unit,
    private val state: MainState,
) {
    @Composable
    operator fun invoke() {
        InfoButton(onClick = { onServerInfoClicked(state, onAction) })
    }

    companion object {
        fun onServerInfoClicked(
            state: MainState,
            onAction: (AccountAction) -> Unit,
        ) {
            // Always sends serverId, even when the account is a cloud one; there is no
            // isCloudAccount() check here, unlike in the logout handlers.
            onAction.invoke(AccountAction.ServerInfo(state.serverId))
        }
    }

}
