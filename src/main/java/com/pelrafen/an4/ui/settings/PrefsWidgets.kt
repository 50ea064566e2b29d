/*
 * Supplies the pieces of every settings page. PrefsScreen gives the scaffold, the back toolbar and
 * the scrolling column. The Pref* rows inside it keep their own remembered state, change it on
 * click and report the new value through a callback, leaving storage to the caller. Their states
 * take the given value at first composition only, so later changes to that value are not shown.
 */
package com.pelrafen.an4.ui.settings

import android.content.Intent
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.bumble.appyx.components.backstack.operation.pop
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.ButtonsRegulator
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.ListItemPro
import com.pelrafen.utils.ui.Toolbar
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlin.reflect.KMutableProperty0
import kotlin.system.exitProcess

/** A settings page: toolbar with back (to the previous page, or out of the settings), its rows scrolling. */
@Composable
fun PrefsScreen(
    @StringRes title: Int = R.string.settings,
    navController: NavController,
    content: @Composable (SnackbarHostState) -> Unit,
) {
    // Handed to content so that pages can show snackbars in this scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    // Back pops the inner NavController when it has an earlier page; otherwise it pops the
    // settings target off App.backstack, and does nothing if that is null. The column takes the
    // scaffold padding before scrolling, so rows start below the toolbar.
    Scaffold(
        topBar = {
            Toolbar(title, navigationIcon = {
                IconButton(onClick = {
                    if (navController.previousBackStackEntry != null) navController.navigateUp() else App.backstack?.pop()
                }) { Icon(iconz.ArrowBack, contentDescription = null) }
            })
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())) { content(snackbarHostState) }
    }
}

/** A row of the root page that opens the page of target. */
@Composable
fun RootPrefItem(navController: NavController, target: NavTarget) = ListItemPro(
    title = stringResource(target.name),
    icon = target.icon?.let { { Icon(it, contentDescription = null) } },
    onClick = { navController.navigate(target.route) },
)

/** The state a checkbox row starts from: default, usually the stored setting. */
@Composable
fun rememberBooleanSettingState(default: Boolean): MutableState<Boolean> = remember { mutableStateOf(default) }

/**
 * The row flips the caller's MutableState itself and then passes the new value to onCheckedChange,
 * which only has to store it.
 */
@Composable
fun PrefCheckbox(
    icon: ImageVector,
    @StringRes label: Int,
    @StringRes summary: Int? = null,
    checked: MutableState<Boolean>,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The row click and the checkbox share this toggle and ignore the checkbox's proposed value,
    // so both flip the same way. The state changes first: false becomes true, and then
    // onCheckedChange(true) runs.
    val toggle = {
        checked.value = !checked.value
        onCheckedChange(checked.value)
    }
    ListItemPro(
        title = stringResource(label),
        caption = summary?.let { stringResource(it) }.orEmpty(),
        icon = { Icon(icon, contentDescription = null) },
        trail = { Checkbox(checked = checked.value, onCheckedChange = { toggle() }) },
        onClick = toggle,
    )
}

/**
 * Resolves the resources for the String overload; a null summary becomes an empty caption.
 */
@Composable
fun PrefAction(icon: ImageVector, @StringRes label: Int, @StringRes summary: Int? = null, onClick: () -> Unit) =
    PrefAction(icon, stringResource(label), summary?.let { stringResource(it) }.orEmpty(), onClick)

@Composable
fun PrefAction(icon: ImageVector, label: String, summary: String = "", onClick: () -> Unit) =
    ListItemPro(title = label, caption = summary, icon = { Icon(icon, contentDescription = null) }, onClick = onClick)

/** A titled group of rows. */
@Composable
fun PrefGroup(@StringRes title: Int, content: @Composable () -> Unit) = Column {
    // The title is inset at start and top only; content follows in the same Column.
    Text(
        stringResource(title),
        Modifier.padding(start = Margin.M, top = Margin.M),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
    content()
}

/** A value stepped down (-1) and up (+1) by two buttons. */
@Composable
fun PrefRegulator(
    icon: ImageVector,
    title: String,
    value: String,
    iconMinus: ImageVector = iconz.Remove,
    iconPlus: ImageVector = iconz.Add,
    onChange: (Int) -> Unit,
) = ListItemPro(
    title = title,
    icon = { Icon(icon, contentDescription = null) },
    trail = { ButtonsRegulator(iconMinus, iconPlus, onClick = onChange) { Text(value) } },
    onClick = {},
)

/** A row showing fieldValue that opens a dialog to tick some of items; the ticked indexes go to onSelectedItems. */
@Composable
fun PrefItemsListMultiselect(
    icon: ImageVector,
    label: String,
    fieldValue: @Composable () -> String,
    items: List<String>,
    onSelectedItems: (Collection<Int>) -> Unit,
) {
    // Set by the row click, and cleared both by dismiss and by submit.
    val open = remember { mutableStateOf(false) }
    ListItemPro(title = label, caption = fieldValue(), icon = { Icon(icon, contentDescription = null) }, onClick = { open.value = true })
    // Returning before the remember below drops the selection while the dialog is closed. Each
    // opening therefore starts with nothing ticked, not with the last choice or with what
    // fieldValue shows.
    if (!open.value) return
    val selected = remember { mutableStateListOf<Int>() }
    Dialog1(onDismiss = { open.value = false }, title = label) {
        Column(Modifier.heightIn(max = Size.h3).verticalScroll(rememberScrollState())) {
            // Indexes are stored rather than texts, so equal item texts stay separately
            // selectable. A click removes the index if it is present and adds it otherwise.
            items.forEachIndexed { index, item ->
                Row(
                    Modifier.clickable { if (!selected.remove(index)) selected.add(index) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onCheckedChange makes the box display-only; the row's click does the
                    // ticking.
                    Checkbox(checked = index in selected, onCheckedChange = null)
                    Text(item)
                }
            }
        }
        // Submit closes the dialog first, then reports the indexes in ascending order whatever the
        // tick order: ticking 2 then 0 gives [0, 2]. Dismissing reports nothing.
        DialogButtons(onDismiss = { open.value = false }, onSubmit = {
            open.value = false
            onSelectedItems(selected.sorted())
        })
    }
}

/** Asks to restart the app, for a setting read only at its start. */
@Composable
fun RestartDialog(onDismissRequest: () -> Unit) {
    val context = LocalContext.current
    // Restart starts the package's launch activity as a new task that clears the old one, then
    // ends the process with exitProcess(0), so the next start reads settings again.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        text = { Text(stringResource(R.string.restart_required)) },
        confirmButton = {
            TextButton(onClick = {
                val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                context.startActivity(Intent.makeRestartActivityTask(launch?.component))
                exitProcess(0)
            }) { Text(stringResource(R.string.restart)) }
        },
        dismissButton = { TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.later)) } },
    )
}

/** A checkbox row of a stored Boolean. */
@Composable
fun PrefBoolean(icon: ImageVector, @StringRes label: Int, pref: KMutableProperty0<Boolean>) =
    PrefCheckbox(icon, label, checked = rememberBooleanSettingState(pref.get()), onCheckedChange = { pref.set(it) })

/** One of names, stepped through in a ring; the index shown goes to onSelect. */
@Composable
fun PrefChoice(icon: ImageVector, @StringRes title: Int, names: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    val index = remember { mutableIntStateOf(selected) }
    // Steps wrap with mod, which is never negative for a positive size: with three names, +1 from
    // 2 gives 0 and -1 from 0 gives 2. An index outside names shows no text until it is stepped.
    PrefRegulator(icon, stringResource(title), names.getOrElse(index.intValue) { "" }) { step ->
        index.intValue = (index.intValue + step).mod(names.size)
        onSelect(index.intValue)
    }
}

/** A number within range, stepped by step. */
@Composable
fun PrefNumber(icon: ImageVector, @StringRes title: Int, value: Int, range: IntRange, step: Int = 1, onChange: (Int) -> Unit) {
    val number = remember { mutableIntStateOf(value) }
    // Each press moves by direction times step and clamps to range: with 0..10 and step 5, +1 from
    // 9 gives 14, clamped to 10, and -1 from 0 gives -5, clamped to 0.
    PrefRegulator(icon, stringResource(title), number.intValue.toString()) { direction ->
        number.intValue = (number.intValue + direction * step).coerceIn(range)
        // Called on every press, even when the clamp leaves the number unchanged.
        onChange(number.intValue)
    }
}
