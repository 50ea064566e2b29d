/*
 * Emits an authorisation button for each Android TV connection, with the TV's name as the
 * subtitle, and sends AuthTV with that connection's url when tapped. Its invoke is an extension on
 * AnimatedVisibilityScope, so it can only be called from inside an AnimatedVisibility block.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

/**
 * One authorisation button per known Android TV connection.
 */
class AccountsAndDomainsTvList(
    private val state: MainState,
    private val onAction: (AccountAction) -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Buttons follow the list's order, and an empty list produces none.
        state.androidTvConnections.forEach { tv ->
            AccountActionTextButton(
                onClick = { onAuthTvClicked(onAction, tv) },
                imageVector = iconz.Add,
                text = stringResource(id = R.string.authorise_androidtv_app),
                subtitle = tv.name
            )
        }
    }

    companion object {
        fun onAuthTvClicked(
            action: (AccountAction) -> Unit,
            tv: MainState.ListItemTV,
        ) {
            // Only the url goes into the action; the name is used just for display.
            action(AccountAction.AuthTV(tv.url))
        }

    }
}
