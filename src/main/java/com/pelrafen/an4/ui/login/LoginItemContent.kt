/*
 * Draws one saved login as a row of a lazy list. The index picks the entry from items, and the row
 * shows an optional hint, then the url and email. Tapping the row runs PrefillLoginAction, which
 * copies that entry into the model and closes the prefills dialog.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pelrafen.utils.ui.theme.Margin

internal class LoginItemContent(
    private val items: List<Login>,
    private val model: LoginModel,
    private val showPrefillsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the list's item count must match items.size.
        val login = items[index]
        // Keyed on model and login only, so passing a different showPrefillsDialog object alone
        // keeps the old action.
        val action = remember(model, login) {
            PrefillLoginAction(model, login, showPrefillsDialog)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = action)
                .padding(Margin.m),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With an empty hint no title line is drawn, and the row starts with the url.
            if (login.hint.isNotEmpty())
                Text(
                    text = login.hint,
                    style = MaterialTheme.typography.titleMedium,
                )
            Text(
                text = login.url,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = login.email,
                style = MaterialTheme.typography.labelSmall,
            )

        }

    }
}
