/*
 * Builds the debug settings screen in Compose, where each checkbox starts from a stored preference
 * and writes the new value back when toggled. Two of the toggles raise a shared flag, and after
 * the PrefsScreen content is drawn that flag shows RestartDialog. The logging group reads the log
 * directory through LogCollection once, on first composition. Sharing zips the chosen files and
 * passes the archive to LogCollection.shareFile on the IO dispatcher. Deleting removes the files
 * on IO and resets the screen's remembered count and list at once.
 */
package com.pelrafen.an4.ui.settings

import android.content.Intent
import android.widget.Toast

import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.ConnectWithoutContact
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.ReportProblem
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.TrendingDown
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController

import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.LogCollection

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

@Composable
fun PrefsDebugView(navController: NavHostController) {
    val prefs = remember { App.component.prefs() }
    val context = LocalContext.current
    // One flag shared by the token-auth toggle, the log-collection toggle and the dialog at the
    // bottom; it is declared outside PrefsScreen so the dialog can read it.
    var showDialogRestartApp = remember { mutableStateOf(false) }
    // Checked once per composition lifetime; when it is false the analytics checkbox is not
    // composed at all.
    val hasGoogleServices = remember { App.component.googleServicesChecker().isAvailable() }

    PrefsScreen(title = R.string.debug, navController = navController) { snackbarHostState ->
        if (hasGoogleServices) {
            val analyticsOn = rememberBooleanSettingState(prefs.isAnalyticsEnabled)
            // The analytics service is switched before the preference is stored, so both follow
            // the same checkbox value.
            PrefCheckbox(
                icon = iconz.BugReport,
                label = R.string.analytics_enabled,
                checked = analyticsOn,
                onCheckedChange = {
                    App.component.analytics().setEnabled(it)
                    prefs.isAnalyticsEnabled = it
                }
            )
        }

        val showCrashInfoScreenOn = rememberBooleanSettingState(prefs.showCrashScreen)
        PrefCheckbox(
            icon = iconz.TrendingDown,
            label = R.string.show_crash_info_screen,
            checked = showCrashInfoScreenOn,
            onCheckedChange = {
                prefs.showCrashScreen = it
            }
        )

        // The RuntimeException is thrown from inside the click handler and nothing here catches
        // it, so tapping this brings the app down.
        PrefAction(
            icon = iconz.ReportProblem,
            label = R.string.test_crash,
            onClick = { throw RuntimeException("Test crash") }
        )

        val coroutineScope = rememberCoroutineScope()
        val clipboard = LocalClipboardManager.current

        PrefAction(
            icon = iconz.ContentCopy,
            label = R.string.fcm_token,
            summary = R.string.action_copy,
            onClick = {
                clipboard.setText(AnnotatedString(prefs.pushToken))
                Timber.w("FCM device id: ${prefs.pushToken}")

                coroutineScope.launch {
                    // showSnackbar suspends until the snackbar is dismissed or its share action is
                    // tapped, which is why it runs inside a launched coroutine.
                    when (snackbarHostState.showSnackbar(
                        context.getString(R.string.copied_to_clipboard),
                        context.getString(R.string.share)
                    )) {
                        SnackbarResult.Dismissed -> Unit
                        // The token is read from prefs again here, so the value shared is the
                        // stored value at the moment the action is tapped.
                        SnackbarResult.ActionPerformed ->
                            context.startActivity(Intent(Intent.ACTION_SEND).apply {
                                putExtra(Intent.EXTRA_TEXT, prefs.pushToken)
                                type = "text/plain"
                            })
                    }
                }
            }
        )

        // Besides storing the value, a change raises the restart dialog flag.
        val useTokenAuth = rememberBooleanSettingState(prefs.useTokenAuthForDirectConnection)
        PrefCheckbox(
            icon = iconz.ConnectWithoutContact,
            label = R.string.use_token_auth_for_direct,
            checked = useTokenAuth,
            onCheckedChange = {
                prefs.useTokenAuthForDirectConnection = it
                showDialogRestartApp.value = true
            }
        )

        PrefGroup(title = R.string.logging) {
            val logCollectionOn = rememberBooleanSettingState(prefs.logsCollectionMode)
            PrefCheckbox(
                icon = iconz.Storage,
                label = R.string.log_collection_mode,
                summary = R.string.log_collection_mode_,
                checked = logCollectionOn,
                onCheckedChange = {
                    prefs.logsCollectionMode = it
                    showDialogRestartApp.value = true
                }
            )

            // Counts every entry LogCollection.logs returns, not only .txt files, so the number
            // shown can be larger than the list length; a null result counts as 0.
            val filesCount = remember { mutableStateOf(LogCollection.logs(context)?.size ?: 0) }
            // Remembered once, so files written later do not appear until the screen is recreated;
            // the delete action empties it. logFilenames keeps this list's order.
            val logs =
                remember { mutableStateOf(LogCollection.logs(context)?.filter { it.isFile }?.filter { it.extension == "txt" }) }
            val logFilenames =
                logs.value?.map { LogCollection.makeListItemName(it) } ?: emptyList()

            // The label shows filesCount, while the selectable items come from logFilenames.
            PrefItemsListMultiselect(
                icon = iconz.Share,
                label = stringResource(R.string.share_log_file),
                fieldValue = { "${filesCount.value} ${stringResource(R.string.files)}" },
                items = logFilenames,
                onSelectedItems = { indexes ->
                    coroutineScope.launch(Dispatchers.IO) {
                        // The indexes point into logFilenames, which has the same order as
                        // logs.value, so position n picks the nth filtered file.
                        val selectedLogs: List<File> =
                            logs.value!!.filterIndexed { index, file -> indexes.contains(index) }
                        // The selected files go into one archive, and the app name is passed to
                        // zipFiles alongside them.
                        val file: File =
                            LogCollection.zipFiles(selectedLogs, context.getString(R.string.app_name))
                        // The third argument is an authority string built from the package name
                        // plus ".log_provider".
                        LogCollection.shareFile(
                            context,
                            file,
                            "${context.packageName}.log_provider",
                            context.getString(R.string.share)
                        )
                    }
                }
            )

            // Clears the whole log directory and resets this screen's count and list.
            PrefAction(
                icon = iconz.Delete,
                label = stringResource(R.string.delete_all_logs),
                onClick = {
                    coroutineScope.launch(Dispatchers.IO) {
                        // Deletes every entry from LogCollection.logs, not only the .txt files in
                        // the list.
                        LogCollection.logs(context)?.forEach { it.delete() }
                    }
                    Toast.makeText(
                        context,
                        context.getString(R.string.all_logs_deleted),
                        Toast.LENGTH_SHORT
                    ).show()
                    filesCount.value = 0
                    logs.value = emptyList()
                }
            )
        }
    }

    // The dialog stays composed while the flag is true, and dismissing it sets the flag back to
    // false.
    if (showDialogRestartApp.value) {
        RestartDialog(
            onDismissRequest = { showDialogRestartApp.value = false }
        )
    }
}
