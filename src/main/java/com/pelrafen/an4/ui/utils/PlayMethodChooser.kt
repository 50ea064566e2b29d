/*
 * Shows a dialog of the available play methods with the current one marked and, when keyframes is
 * not null, a keyframes-only checkbox. Both choices are edited locally and reach onSubmit only on
 * confirm.
 */
package com.pelrafen.an4.ui.utils

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.ListItemPro

/** Chooses how video plays and keyframes only (null: the server does not offer the choice). */
@Composable
fun PlayMethodChooser(
    current: Player.Method,
    keyframes: Boolean?,
    available: List<Player.Method>,
    onSubmit: (Player.Method, Boolean?) -> Unit,
    onCancel: () -> Unit,
) {
    var method by remember { mutableStateOf(current) }
    var onlyKeyframes by remember { mutableStateOf(keyframes) }
    Dialog1(onDismiss = onCancel, title = stringResource(R.string.play_method)) {
        available.forEach { ListItemPro(title = stringResource(it.titleResId()), selected = it == method) { method = it } }
        // The checkbox writes only Booleans, so a non-null start stays non-null and the row never
        // vanishes mid-edit.
        onlyKeyframes?.let { checked ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked, { onlyKeyframes = it })
                Text(stringResource(R.string.keyframes_only))
            }
        }
        // Submit reports both values and then calls onCancel, so the caller's close handling also
        // runs after a confirm.
        DialogButtons(onSubmit = { onSubmit(method, onlyKeyframes); onCancel() }, onDismiss = onCancel)
    }
}
