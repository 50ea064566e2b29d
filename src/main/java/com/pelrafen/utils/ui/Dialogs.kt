/*
 * Building blocks for modal dialogs. Dialog1 wraps the platform Dialog in a Surface with a large
 * shape, holding a padded column with even spacing. DialogButtons gives the end-aligned row of
 * Cancel and an optional confirm button, which callers put at the bottom of that column. Neither
 * keeps state: every dismissal or confirmation goes back to the caller through its lambdas.
 */
package com.pelrafen.utils.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.theme.Margin

/** A dialog with an optional title above the caller's column of content. */
@Composable
fun Dialog1(onDismiss: () -> Unit, title: String = "", content: @Composable ColumnScope.() -> Unit) =
    Dialog(onDismissRequest = onDismiss) {
        // The tonal elevation reuses the spacing step Margin.XS, which is 4.dp.
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = Margin.XS) {
            Column(Modifier.padding(Margin.L), Arrangement.spacedBy(Margin.M)) {
                // An empty title, the default, adds no Text, so the column starts with content and
                // has no blank first gap.
                if (title.isNotEmpty()) Text(title, style = MaterialTheme.typography.titleLarge)
                content()
            }
        }
    }

/**
 * Cancel and, when a confirm action is given, a confirm button labelled [text].
 * The callers name the actions onDismiss/onSubmit or dismiss/onConfirm.
 */
@Composable
fun DialogButtons(
    onSubmit: (() -> Unit)? = null,
    onDismiss: () -> Unit = {},
    @StringRes text: Int = android.R.string.ok,
    dismiss: () -> Unit = onDismiss,
    onConfirm: (() -> Unit)? = onSubmit,
) = Row(Modifier.fillMaxWidth(), Arrangement.End) {
    // dismiss defaults to onDismiss, so a caller that passes either name gets the same click; with
    // neither given, Cancel does nothing.
    TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
    // onConfirm defaults to onSubmit, so with both null only Cancel is drawn; the label defaults
    // to the platform's OK string.
    if (onConfirm != null) TextButton(onClick = onConfirm) { Text(stringResource(text)) }
}
