/*
 * Top-level values hold composable lambdas that supply the push notifications screen's toolbar
 * title and its button labels.
 */
package com.pelrafen.an4.ui.pushes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.Toolbar

val pushNotificationsToolbar: @Composable () -> Unit = {
    Toolbar(
        stringResource(id = R.string.push_notifications),
    )
}

/**
 * The RowScope receiver matches the content slot of a Material3 button.
 */
val sendTestPushButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.send_test_push))
}

/**
 * The label is a fixed literal rather than a string resource, so it is never translated.
 */
val sendDebugPushButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "sendDebugPush")
}
