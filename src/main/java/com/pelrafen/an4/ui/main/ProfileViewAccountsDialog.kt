/*
 * Renders the account picker as a modal list over state.accounts and turns each choice into a
 * model call or a write to state owned by the caller. Tapping a row closes the dialog and switches
 * to that account, while closing only hides it. Each row's drop-down menu is built from the row's
 * flags and the account count. Its entries write the chosen item into the caller's MutableState
 * holders: the edit id and flag, the share target and the removal target. Both menu lambdas test
 * the same three conditions, so entries and colours line up by position.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R

/**
 * Holds no state of its own; every field comes from the caller, and the MutableState fields are
 * written here so the caller can react to them.
 */
internal class ProfileViewAccountsDialog(
    private val state: MainState,
    private val model: MainModel,
    private val onAction: (AccountAction) -> Unit,
    private val serverIdToEdit: MutableLongState,
    private val showDialogEditConnection: MutableState<Boolean>,
    private val accountToBeShared: MutableState<MainState.ListItem?>,
    private val accountToBeRemoved: MutableState<MainState.ListItem?>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        ModalListView(
            title = stringResource(id = R.string.account),
            data = state.accounts,
            showControlPanel = ProfileViewAccountsContent(model, onAction),
            onClick = remember(model) {
                { item -> selectAccount(model, item) }
            },
            onClose = remember(model) {
                {
                    dismissAccountsDialog(model)
                }
            },
            subTitle = ProfileViewAccountsSubtitle(state),
            // Menu entries: edit, share, remove; must stay in step with dropDownMenuTextColor
            dropDownMenu = {
                listOfNotNull(
                    if (!it.isCloudAccount && !it.isChecked) {
                        // Edit is offered only for non-cloud accounts that are not the checked
                        // one.
                        remember {
                            { item: MainState.ListItem -> selectAccountForEdit(serverIdToEdit, showDialogEditConnection, item) }
                        }
                    } else {
                        null
                    },
                    if (!it.isCloudAccount) {
                        remember {
                            { item: MainState.ListItem -> selectAccountToShare(accountToBeShared, item) }
                        }
                    } else {
                        null
                    },
                    if (state.accounts.size > 1 && !it.isChecked) {
                        // listOfNotNull drops skipped entries, so positions shift. For example, an
                        // unchecked cloud account in a list of two gets only the remove entry, at
                        // index 0, and takes the red colour at index 0 of the colour list below.
                        remember {
                            { item: MainState.ListItem ->
                                selectAccountToRemove(
                                    accountToBeRemoved,
                                    item
                                )
                            }
                        }
                    } else {
                        null
                    },
                )
            },
            dropDownMenuTextColor = {
                listOfNotNull(
                    if (!it.isCloudAccount && !it.isChecked) Color.Unspecified else null,
                    if (!it.isCloudAccount) Color.Unspecified else null,
                    if (state.accounts.size > 1 && !it.isChecked) Color.Red else null
                )
            },
        )
    }

    companion object {
        private fun dismissAccountsDialog(model: MainModel) {
            model.dialogAccountsVisibility = false
        }

        private fun selectAccount(model: MainModel, item: MainState.ListItem) {
            // The dialog is hidden before the switch, and isCloudAccount decides which model call
            // receives the id.
            model.dialogAccountsVisibility = false
            if (item.isCloudAccount) {
                model.changeCloudAccount(serverId = item.id)
            } else {
                model.changeDirectAccount(serverId = item.id)
            }
        }

        private fun selectAccountToShare(
            accountToBeShared: MutableState<MainState.ListItem?>,
            item: MainState.ListItem
        ) {
            accountToBeShared.value = item
        }

        private fun selectAccountToRemove(
            accountToBeRemoved: MutableState<MainState.ListItem?>,
            item: MainState.ListItem
        ) {
            accountToBeRemoved.value = item
        }

        private fun selectAccountForEdit(
            serverIdToEdit: MutableLongState,
            showDialogEditConnection: MutableState<Boolean>,
            item: MainState.ListItem
        ) {
            // The id is written before the flag is raised, so whatever appears on that flag finds
            // the id already set.
            serverIdToEdit.longValue = item.id
            showDialogEditConnection.value = true
        }
    }
}
