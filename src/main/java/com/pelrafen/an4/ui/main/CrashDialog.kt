/*
 * Reads the report once from the launching intent and keeps two remembered flags: visible, cleared
 * by dismissing or by Close, and expanded, toggled by tapping the summary row.
 */
package com.pelrafen.an4.ui.main

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.R

/** The report of the last crash, when the intent carries one (BaseActivity.CRASH_REPORT): its first line, the whole on a tap, Copy. */
@Composable
fun CrashDialog(intent: Intent) {
    // An ordinary launch has no CRASH_REPORT extra, so nothing is composed.
    val report = intent.getStringExtra(BaseActivity.CRASH_REPORT) ?: return
    // This uses remember rather than rememberSaveable, so a recreated activity with the same
    // intent shows the report again.
    var visible by remember { mutableStateOf(true) }
    var expanded by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Returning after the remember calls keeps both flags in the composition, so visible stays
    // false on later recompositions.
    if (!visible) return
    AlertDialog(
        onDismissRequest = { visible = false },
        title = { Text(stringResource(R.string.crash_report)) },
        text = {
            Column {
                Row(Modifier.clickable { expanded = !expanded }) {
                    // The first line of stackTraceToString holds the exception type and message;
                    // an empty report gives an empty line, not an error.
                    Text(report.lineSequence().first(), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    // The up arrow is turned 180 degrees so it points down while collapsed.
                    Box(Modifier.rotate(if (expanded) 0f else 180f)) { CrashDialogContent.expandArrow() }
                }
                if (expanded) {
                    // Capped at 400 dp with its own scroll, so a long trace can't push the buttons
                    // off the dialog.
                    Text(report, Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { clipboard.setText(AnnotatedString(report)) }, content = CrashDialogContent.copyLabel)
        },
        dismissButton = { TextButton(onClick = { visible = false }) { Text(stringResource(R.string.close)) } },
    )
}
