/*
 * Builds the profile screen from MainModel's state: a toolbar, the account card with its buttons,
 * the accounts-and-domains block and one row per navigation target, all in one scrolling column.
 * User actions travel as AccountAction values through one remembered callback into
 * onAccountAction, which either calls the model or pushes a screen onto App.backstack. The
 * accounts and domains dialogs are shown by flags on the model, while editing, sharing and
 * removing a connection use state remembered here and handed to ProfileViewAccountsDialog. Sharing
 * takes two steps: model.share fills state.exportString, then an effect opens the system share
 * sheet and calls model.shared.
 */
package com.pelrafen.an4.ui.main

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.SwitchAccount
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import com.bumble.appyx.components.backstack.operation.push
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.RichTextField
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin

/**
 * The profile: the current server or cloud account (reinit reloads it, as after a login), switching accounts and
 * cloud domains, editing, sharing and removing connections, authorising a TV, logout, and every screen of the app.
 */
@Composable
fun ProfileView(reinit: Boolean) {
    // The state is observed from the model's LiveData, with a default MainState until the first
    // value arrives, so the screen can draw before loading finishes.
    val model = mainModel()
    val state by model.state.observeAsState(MainState())
    // Keyed on reinit, so start runs when the screen first composes and again only when reinit
    // changes value; it does not rerun on ordinary recompositions.
    LaunchedEffect(reinit) { model.start(reinit) }
    // -1 means no server is chosen for editing; it goes to ProfileViewAccountsDialog together with
    // showDialogEditConnection, and EditConnectionDialog reads it only while that flag is true.
    val serverIdToEdit = remember { mutableLongStateOf(-1L) }
    val showDialogEditConnection = remember { mutableStateOf(false) }
    // A non-null value in accountToBeShared starts the share effect below, which resets it to
    // null; a non-null value in accountToBeRemoved shows the removal confirmation.
    val accountToBeShared = remember { mutableStateOf<MainState.ListItem?>(null) }
    val accountToBeRemoved = remember { mutableStateOf<MainState.ListItem?>(null) }
    // Remembered against the model so the callback passed down keeps the same identity across
    // recompositions, and children are not recomposed just because a new lambda was built.
    val onAction: (AccountAction) -> Unit = remember(model) { { onAccountAction(model, it) } }

    Column(Modifier.fillMaxSize()) {
        Toolbar(R.string.profile)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(Margin.M), Arrangement.spacedBy(Margin.S)) {
            AccountView(
                title = state.title,
                version = state.version,
                address = state.address,
                cloudUrl = state.cloudUrl,
                actionsButtons = {
                    AccountActionIconButton(onClick = { onAction(AccountAction.DialogAccounts()) }, imageVector = iconz.SwitchAccount)
                    AccountActionIconButton(onClick = { onAction(AccountAction.Settings()) }, imageVector = iconz.Settings)
                },
                iconView = { AccountIconView(state) },
                infoButton = { if (state.serverId.valid()) AccountsAndDomainsInfo(onAction, state).invoke() },
            )
            // tvMode is read from prefs on every composition and passed with the same callback as
            // the card, so both blocks report actions through onAccountAction.
            AccountsAndDomainsContent(state, onAction, App.component.prefs().tvMode).invoke()
            // Each row pushes its own target onto the app back stack; when App.backstack is null
            // the safe call makes the tap do nothing.
            state.navItems.forEach { target -> NavItemRow(target, onClick = { App.backstack?.push(target) }) }
        }
    }

    // The accounts dialog reads a plain property on the model while the domains dialog reads a
    // state holder; each is closed by writing false from the dialog's dismiss callback.
    if (model.dialogAccountsVisibility) {
        ModalDialog({ model.dialogAccountsVisibility = false }) {
            // invoke(this) passes ModalDialog's Column scope, since the dialog builder returns
            // content that runs with a ColumnScope receiver.
            ProfileViewAccountsDialog(
                state, model, onAction, serverIdToEdit, showDialogEditConnection, accountToBeShared, accountToBeRemoved
            ).invoke(this)
        }
    }
    if (model.dialogDomainsVisibility.value) {
        ModalDialog({ model.dialogDomainsVisibility.value = false }) {
            // The dialog receives the same state holder that shows it, so writing false to it from
            // inside also closes it.
            ProfileViewCloudDomainsDialog(state, model, onAction, model.dialogDomainsVisibility).invoke(this)
        }
    }
    // serverIdToEdit is read only while the flag is set; dismissing, saving and a missing server
    // all clear the flag through this callback.
    if (showDialogEditConnection.value) EditConnectionDialog(model, serverIdToEdit.longValue) { showDialogEditConnection.value = false }
    // Removal asks first: confirm clears the pending item and then calls removeServer, while
    // cancel and dismiss only clear it.
    accountToBeRemoved.value?.let { item ->
        AlertDialog(
            onDismissRequest = { accountToBeRemoved.value = null },
            text = { Text(stringResource(R.string.remove_connection, item.title)) },
            confirmButton = {
                TextButton(onClick = { accountToBeRemoved.value = null; model.removeServer(item) }) { Text(stringResource(R.string.remove)) }
            },
            dismissButton = { TextButton(onClick = { accountToBeRemoved.value = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    // Keyed on the pending item: when it becomes non-null the model is asked to share it, and
    // writing null afterwards reruns the effect once with a null key, which does nothing.
    LaunchedEffect(accountToBeShared.value) {
        accountToBeShared.value?.let { model.share(it) }
        accountToBeShared.value = null
    }
    val context = LocalContext.current
    // Reruns only when exportString changes; an empty string means there is nothing to send. If
    // the same text were produced twice in a row with no change in between, the effect would not
    // fire again.
    LaunchedEffect(state.exportString) {
        if (state.exportString.isNotEmpty()) {
            // A plain-text ACTION_SEND wrapped in a chooser with no title, so the user picks the
            // receiving app each time.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, state.exportString)
            context.startActivity(Intent.createChooser(send, null))
            model.shared()
        }
    }
}

/**
 * Maps each AccountAction to one effect: model calls for account state and back stack pushes for
 * login and settings. Pushes are skipped when App.backstack is null.
 */
private fun onAccountAction(model: MainModel, action: AccountAction) {
    when (action) {
        is AccountAction.Logout -> model.logout(action.server)
        is AccountAction.DialogAccounts -> model.showAccounts()
        is AccountAction.DialogDomains -> {
            // The dialog is shown first so it opens at once with the domains already in state,
            // while refreshDomains asks for them again.
            model.dialogDomainsVisibility.value = true
            model.refreshDomains()
        }
        is AccountAction.Login -> App.backstack?.push(NavTarget.Login(canGoBack = true))
        is AccountAction.Settings -> App.backstack?.push(NavTarget.SettingsScreen())
        is AccountAction.ServerInfo -> model.showServerInfo(action.serverId)
        is AccountAction.AuthTV -> model.authTv(action.url)
        is AccountAction.RefreshDomains -> if (action.isOpenLogin) App.backstack?.push(NavTarget.Login(true)) else model.refreshDomains()
    }
}

/**
 * Wraps content in a platform Dialog on a large-shaped Surface and lays it out in a Column, so
 * callers get a ColumnScope; onDismiss runs on back press or a tap outside.
 */
@Composable
private fun ModalDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Dialog(onDismissRequest = onDismiss) {
    Surface(shape = MaterialTheme.shapes.large) { Column(content = content) }
}

/** A dialog's list: the title with its control panel and a close button, then a row per item with its links. */
@Composable
fun ModalListView(
    title: String,
    data: List<MainState.ListItem>,
    showControlPanel: @Composable () -> Unit = {},
    onClick: (MainState.ListItem) -> Unit,
    onClose: () -> Unit = {},
    subTitle: @Composable (MainState.ListItem) -> List<String> = { ModalListViewEmptyStrings(it) },
    dropDownMenu: @Composable (MainState.ListItem) -> List<(MainState.ListItem) -> Unit> = { ModalListViewEmptyActions(it) },
    dropDownMenuTextColor: @Composable (MainState.ListItem) -> List<Color> = { emptyList() },
    trailing: (@Composable (id: Long) -> Unit)? = null,
) = Column(Modifier.padding(Margin.M), Arrangement.spacedBy(Margin.S)) {
    // The title takes all the width left over through weight(1f), which keeps the control panel
    // and close button at the end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        showControlPanel()
        IconButton(onClick = onClose) { Icon(iconz.Close, contentDescription = stringResource(R.string.close)) }
    }
    // The subtitle links, link actions and link colours for each row come from the caller's
    // lambdas, computed per item during composition; the defaults give empty lists, so plain rows
    // show no links.
    data.forEach { item ->
        ListItemView(
            onClick = { onClick(item) },
            item = item,
            linksPaths = subTitle(item),
            onLinkClick = dropDownMenu(item),
            onLinkColors = dropDownMenuTextColor(item),
            trailing = trailing,
        )
    }
}

/** The accounts dialog's control panel: add a server. */
internal fun ProfileViewAccountsContent(model: MainModel, onAction: (AccountAction) -> Unit): @Composable () -> Unit = {
    IconButton(onClick = {
        model.dialogAccountsVisibility = false
        onAction(AccountAction.Login())
    }) { ProfileAddServerIcon() }
}

/** The names of an account's links, in step with ProfileViewAccountsDialog's actions: edit, share, remove. */
internal fun ProfileViewAccountsSubtitle(state: MainState): @Composable (MainState.ListItem) -> List<String> = {
    listOfNotNull(
        if (!it.isCloudAccount && !it.isChecked) stringResource(R.string.edit) else null,
        if (!it.isCloudAccount) stringResource(R.string.share) else null,
        if (state.accounts.size > 1 && !it.isChecked) stringResource(R.string.remove) else null,
    )
}

/** The current cloud domain (a tap chooses another) or the current server (a tap switches the account). */
@Composable
fun DomainViewVariants(state: MainState, onAction: (AccountAction) -> Unit) {
    // A cloud account shows the checked domain, or the generic domain label when none is checked;
    // a server account shows its title and address; when neither applies nothing is drawn.
    if (state.isCloudAccount()) {
        DomainView(
            title = state.cloudDomains.firstOrNull { it.isChecked }?.title ?: stringResource(R.string.domain),
            subtitle = state.cloudUrl,
            onClick = { onAction(AccountAction.DialogDomains()) },
            leading = { Icon(iconz.Cloud, contentDescription = null) },
            trailing = { ProfileDropDownIcon() },
        )
    } else if (state.serverId.valid()) {
        DomainView(
            title = state.title,
            subtitle = state.address,
            onClick = { onAction(AccountAction.DialogAccounts()) },
            leading = { Icon(iconz.Storage, contentDescription = null) },
            trailing = { ProfileDropDownIcon() },
        )
    }
}

/** The account button and its menu (AccountActionsMenuContent). */
@Composable
fun AccountActions(state: MainState, onAction: (AccountAction) -> Unit) {
    // The menu's open flag lives in this composable and is also passed to
    // AccountActionsMenuContent, which receives the same state that opens the menu.
    val show: MutableState<Boolean> = remember { mutableStateOf(false) }
    Box {
        AccountActionTextButton(
            onClick = { show.value = true },
            imageVector = iconz.SwitchAccount,
            text = stringResource(R.string.account),
            trailing = { ProfileDropDownIcon() },
        )
        // Placed inside the Box with the button, the DropdownMenu is positioned against that
        // button.
        DropdownMenu(expanded = show.value, onDismissRequest = { show.value = false }) {
            // with(...) { invoke() } runs the returned content with the menu's ColumnScope as its
            // receiver.
            with(AccountActionsMenuContent(state, onAction, show)) { invoke() }
        }
    }
}

/**
 * Edits a stored connection's name, username and password; its URL is shown as text and cannot be
 * changed here.
 */
@Composable
private fun EditConnectionDialog(model: MainModel, serverId: Long, onDismiss: () -> Unit) {
    // The server is loaded once per id straight from the database; if none exists, the dialog
    // calls onDismiss at once and draws nothing.
    val server = remember(serverId) { App.component.db().servers().get(serverId) } ?: return onDismiss()
    // The fields start from the stored values and keep edits locally; nothing is written until
    // Save is pressed.
    val name = remember { mutableStateOf(server.name) }
    val user = remember { mutableStateOf(server.username) }
    val password = remember { mutableStateOf(server.password) }
    ModalDialog(onDismiss) {
        Column(Modifier.padding(Margin.M), Arrangement.spacedBy(Margin.S)) {
            Text(stringResource(R.string.edit_connection), style = MaterialTheme.typography.titleLarge)
            Text(server.url)
            RichTextField(name.value, { name.value = it }, stringResource(R.string.server_name))
            RichTextField(user.value, { user.value = it }, stringResource(R.string.username))
            RichTextField(password.value, { password.value = it }, stringResource(R.string.password))
            // Save passes all three fields to editServer and then closes; the dismiss path closes
            // without writing anything.
            DialogButtons(onDismiss = onDismiss, text = R.string.save, onSubmit = {
                model.editServer(serverId, name.value, user.value, password.value)
                onDismiss()
            })
        }
    }
}
