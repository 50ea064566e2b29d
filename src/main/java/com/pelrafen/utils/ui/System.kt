/*
 * Ties platform behaviour to the composition. KeepScreenOn sets the view's keep-screen-on flag
 * while it is composed. MultiplePermissions hides its content behind runtime permissions, using
 * Accompanist's multiple-permissions state. The keys of the permissions map are the permissions
 * requested, and its values are the labels shown on the request button. A saved asked flag tells
 * the first request apart from a later refusal that the system no longer offers to ask about;
 * after such a refusal the button opens the app's settings page instead.
 */
package com.pelrafen.utils.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.pelrafen.utils.ui.theme.Margin

/** Keeps the screen on while it is in the composition. */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view, so a new view gets the flag and the old one is cleared in onDispose. The
    // flag is cleared on leaving the composition even if other code had set it.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/**
 * Shows [content] once all [permissions] (permission to label) are granted. Before that it shows
 * [rationaleText] with a button that asks for them, or, once the system no longer asks, opens the
 * app's settings ([settingsText]).
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun MultiplePermissions(
    content: @Composable () -> Unit,
    @StringRes rationaleText: Int,
    @StringRes settingsText: Int,
    permissions: Map<String, String>,
) {
    val state = rememberMultiplePermissionsState(permissions.keys.toList())
    // Once every permission is granted only the content is composed, with no rationale text or
    // button.
    if (state.allPermissionsGranted) return content()
    val context = LocalContext.current
    // rememberSaveable keeps asked when the activity is recreated, so a returning user is not
    // treated as never having been asked.
    var asked by rememberSaveable { mutableStateOf(false) }
    // Before the first request canAsk is true. Afterwards it stays true only while Accompanist
    // reports that a rationale should be shown; otherwise the button switches to opening settings.
    val canAsk = !asked || state.shouldShowRationale
    Column(verticalArrangement = Arrangement.spacedBy(Margin.S)) {
        Text(stringResource(rationaleText), style = MaterialTheme.typography.bodyMedium)
        Button(modifier = Modifier.fillMaxWidth(), onClick = {
            if (canAsk) {
                asked = true
                state.launchMultiplePermissionRequest()
            } else {
                // Opens the details settings page for this app's own package, where the user can
                // grant the permissions by hand.
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                )
            }
        }) {
            // The label joins the labels of the still-revoked permissions with ", ". A permission
            // missing from the map adds an empty label.
            Text(if (canAsk) state.revokedPermissions.joinToString { permissions[it.permission].orEmpty() } else stringResource(settingsText))
        }
    }
}
