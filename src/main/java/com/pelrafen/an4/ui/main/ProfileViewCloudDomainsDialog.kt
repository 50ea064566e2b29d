/*
 * Shows the cloud domains as a modal list whose header holds a spinner while domainsStatus is
 * Loading.Progress, and otherwise a refresh button that sends AccountAction.RefreshDomains.
 * Picking a row reaches the model only for enabled domains, and it closes the dialog through the
 * caller's showDialogDomains flag. Each row also gets an info button that closes the dialog the
 * same way and sends AccountAction.ServerInfo with that row's value as serverId.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.InfoButton
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.theme.Size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton

internal class ProfileViewCloudDomainsDialog(
    private val state: MainState,
    private val model: MainModel,
    private val onAction: (AccountAction) -> Unit,
    private val showDialogDomains: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        ModalListView(
            title = stringResource(id = R.string.domain),
            data = state.cloudDomains,
            showControlPanel = {
                if (state.domainsStatus is Loading.Progress) {
                    // While loading, the spinner takes the button's place, so refresh cannot be
                    // sent again until the status leaves Progress.
                    CircularProgressIndicator(modifier = Modifier.size(Size.S))
                } else {
                    IconButton(
                        onClick = remember(onAction) {
                            {
                                refreshDomains(onAction)
                            }
                        },
                        modifier = Modifier.size(Size.S)
                    ) {
                        ProfileRefreshIcon()
                    }
                }
            },
            onClick = remember(model) {
                { item -> selectCloudDomain(model, showDialogDomains, item) }
            },
        ) {
            // Keyed on the row value and onAction, so each row keeps its own closure with its own
            // id.
            InfoButton(onClick = remember(it, onAction) {
                {
                    showDialogDomains.value = false
                    onAction(AccountAction.ServerInfo(serverId = it))
                }
            })
        }
    }

    companion object {
        private fun selectCloudDomain(
            model: MainModel,
            showDialogDomains: MutableState<Boolean>,
            item: MainState.ListItem
        ) {
            // A disabled domain is ignored: the dialog stays open and the current domain is
            // unchanged.
            if (item.isEnabled) {
                showDialogDomains.value = false
                model.changeCloudDomain(id = item.id)
            }
        }

        private fun refreshDomains(onAction: (AccountAction) -> Unit) {
            onAction(AccountAction.RefreshDomains(isOpenLogin = false))
        }
    }
}
