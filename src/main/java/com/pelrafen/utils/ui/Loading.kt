/*
 * Models the state of a load as a sealed hierarchy and draws a dimmed overlay while waiting. Each
 * subclass carries only its own data. Progress treats any value at or below zero, the default
 * included, as indeterminate. Success keeps a message, and Error keeps the first non-null of its
 * three aliased throwables. The Loading composable does not read this state; it needs only a text
 * and a cancel callback.
 */
package com.pelrafen.utils.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.theme.Margin

/** The state of a load. Progress at or below 0 is indeterminate. */
sealed class Loading {
    /**
     * Idle and Empty are singletons, so a when branch can match them without an is check.
     */
    object Idle : Loading()
    object Empty : Loading()
    /**
     * progress 0f or -1f gives isInteterminate true, and 0.3f gives false; no upper bound is
     * enforced.
     */
    class Progress(val progress: Float = 0f) : Loading() {
        val isInteterminate get() = progress <= 0f
    }
    class Success(data: String = "") : Loading() {
        val message = data
    }
    /** The callers name the cause throwable, exception or e. */
    class Error(throwable: Throwable? = null, exception: Throwable? = null, e: Throwable? = null) : Loading() {
        /**
         * throwable wins, then exception, then e. With all three null, error is null and message
         * is the empty string.
         */
        val error = throwable ?: exception ?: e
        val message get() = error?.message.orEmpty()
    }
}

/** A dimmed full-screen wait with a text and a cancel button. */
@Composable
fun Loading(text: String, onCancel: () -> Unit) {
    // Fills the parent with the scrim colour at alpha 0.4 and centres the card on it.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.4f)), Alignment.Center) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = Margin.T) {
            Column(Modifier.padding(Margin.L), Arrangement.spacedBy(Margin.M), Alignment.CenterHorizontally) {
                // The spinner is always indeterminate; a Progress value is not shown here.
                CircularProgressIndicator()
                Text(text)
                TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}
