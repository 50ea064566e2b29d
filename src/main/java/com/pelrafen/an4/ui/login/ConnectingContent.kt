/*
 * Renders the waiting screen shown while a connection is in progress. It stacks a spinner, a
 * capitalized "connecting" label and a cancel button in a full-height column, centered vertically.
 * Pressing the button goes through onCancelLoading to the model's cancelLoading. The class keeps
 * no state of its own beyond the model it is given.
 */
package com.pelrafen.an4.ui.login

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.theme.Size

/**
 * This is the single path for the cancel action, and the button's click lambda calls it with the
 * model held by ConnectingContent.
 */
private fun onCancelLoading(model: LoginModel) {
    model.cancelLoading()
}

private class ConnectingContent(
    private val model: LoginModel
) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        // The column aligns children to Start by default, so each child sets CenterHorizontally
        // itself. fillMaxHeight gives Arrangement.Center room to center the group vertically.
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            // The same Size.s gap is used above and below the label, so the label sits evenly
            // between the spinner and the button.
            Spacer(
                modifier = Modifier.size(Size.s)
            )

            Text(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                text = stringResource(R.string.connecting).capitalize(),
                color = MaterialTheme.colorScheme.onBackground
            )

            Spacer(
                modifier = Modifier.size(Size.s)
            )

            // wrapContentWidth sizes the button to its label instead of letting it stretch across
            // the column.
            Button(
                modifier = Modifier
                    .wrapContentWidth()
                    .align(Alignment.CenterHorizontally),
                onClick = { onCancelLoading(model) },
                shape = MaterialTheme.shapes.medium
            ) {
                Text(text = stringResource(R.string.cancel))
            }
        }
    }
}
