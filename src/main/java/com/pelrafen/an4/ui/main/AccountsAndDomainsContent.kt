/*
 * Lays out the account area in three parts: the domain variants, an animated list of Android TV
 * connections, and a column of account buttons. Taps are passed to the same onAction callback as
 * AccountAction values. In TV mode the column shows a direct logout button in place of the account
 * actions menu. The companion's logout handler builds the same Logout payload as the menu's
 * handler, but it has no dialog flag to clear.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

class AccountsAndDomainsContent(
    private val state: MainState,
    private val onAction: (AccountAction) -> Unit,
    private val isTvMode: Boolean,
) {
    @Composable
    operator fun invoke() {
        DomainViewVariants(state, onAction)
        // The TV list fades in and out as androidTvConnections changes between empty and
        // non-empty, rather than appearing or vanishing at once.
        AnimatedVisibility(visible = state.androidTvConnections.isNotEmpty()) {
            // The TV list's invoke extends AnimatedVisibilityScope, so it must be called through
            // with() inside this block; the column lays the TVs one under another.
            Column { with(AccountsAndDomainsTvList(state, onAction)) { invoke() } }
        }
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TV mode offers a plain logout button instead of the account actions menu
            if (!isTvMode) {
                AccountActions(state, onAction)
            } else {
                AccountActionTextButton(
                    onClick = { onLogoutClicked(state, onAction) },
                    imageVector = iconz.ExitToApp,
                    text = stringResource(id = R.string.logout)
                )
            }
            // The settings button is shown in both TV and non-TV mode.
            AccountActionTextButton(
                onClick = { onSettingsClicked(onAction) },
                imageVector = iconz.Settings,
                text = stringResource(id = R.string.settings)
            )
        }
    }

    companion object {
        /**
         * Picks cloudId or serverId with isCloudAccount(), exactly as the menu's logout handler
         * does, so both paths send identical Logout payloads for the same state.
         */
        fun onLogoutClicked(
            state: MainState,
            action: (AccountAction) -> Unit
        ) {
            val server = MainState.ListItem(
                id = if (state.isCloudAccount()) state.cloudId else state.serverId,
                isCloud = state.isCloudAccount()
            )
            action(AccountAction.Logout(server))
        }

        fun onSettingsClicked(action: (AccountAction) -> Unit) {
            action(AccountAction.Settings())
        }
    }

}
