/*
 * Renders a push-notification settings screen that shows the subscription status, lets the user
 * subscribe or unsubscribe behind a notification-permission gate, and reports the progress of a
 * test push. PushNotifications gets NotificationsModel from the app component, observes its state
 * LiveData, and starts the model once while forwarding test events from FcmService.eventsFlow back
 * to it. When the state carries a testPush, the screen builds and shows it through FcmService and
 * then asks the model to clear it. SubscriptionStateView and TestSubscriptionView map Loading
 * states to an icon, tint and text. showNotification posts a local notification when a non-silent
 * test succeeds.
 */
package com.pelrafen.an4.ui.pushes

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.NotificationsOff
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.FcmService
import com.pelrafen.utils.ui.Loading
import com.pelrafen.utils.ui.MaterialColors
import com.pelrafen.utils.ui.MultiplePermissions
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PushNotifications() {
    // The factory ignores modelClass and returns the component's NotificationsModel for any class
    // requested, with an unchecked cast, so asking this factory for another type would fail where
    // the result is used.
    val model = viewModel<NotificationsModel>(
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return App.component.notificationsModel() as T
            }
        }
    )
    // Until the LiveData emits, the screen renders from a default NotificationsState.
    val state by model.state.observeAsState(initial = NotificationsState())
    // Keyed on Unit, so start and the event collector run once each time the screen enters
    // composition. The collector is launched in the effect's scope and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        model.start()
        // Only test pushes are reported back to the model
        FcmService.eventsFlow
            .filter { it.isTest() }
            .onEach { model.testPushReceived(it.serverLongId, it.subscribed) }
            .launchIn(this)
    }
    val context = LocalContext.current
    // Re-runs whenever the id of the pending test push changes, and does nothing while it is null.
    // The notification is built and posted before clearDebugPush is called, so the model is told
    // to clear the push only after it has been shown.
    LaunchedEffect(state.testPush?.id) {
        state.testPush?.let {
            val notification = FcmService.buildNotification(context, it)
            FcmService.showNotification(context, it.id, notification)
            model.clearDebugPush()
        }
    }
    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.notifications)) }) }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(paddingValues),
            contentAlignment = Alignment.TopCenter,
        ) {
            Column(
                Modifier
                    .widthIn(max = Size.h3)
                    .padding(horizontal = Margin.spacing)
                    .wrapContentHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                SubscriptionStateView(subscription = state.subscription)
                Spacer(Modifier.size(Margin.spacing))
                // Only Loading.Success counts as subscribed. Progress, Error and Idle all read as
                // not subscribed, so the label says subscribe while loading or after an error.
                // rememberUpdatedState lets the button's content lambda read the latest value.
                val isSubscribed by rememberUpdatedState(
                    newValue = state.subscription is Loading.Success
                )
                // The subscribe button is passed as content to MultiplePermissions, together with
                // two string resources and a map from POST_NOTIFICATIONS to the label shown for
                // it.
                MultiplePermissions(
                    {
                        // The button is disabled while the subscription is in Progress, so the
                        // state cannot be toggled again while a change is pending.
                        Button(
                            onClick = model::changeSubscriptionState,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = state.subscription !is Loading.Progress,
                            shape = MaterialTheme.shapes.medium,
                            content = {
                                Text(text = stringResource(if (isSubscribed) R.string.unsubscribe else R.string.subscribe))
                            }
                        )
                    },
                    R.string.permissions_required,
                    R.string.settings,
                    mapOf(
                        Manifest.permission.POST_NOTIFICATIONS to stringResource(R.string.notifications),
                    )
                )
                // The test-push controls exist only while subscribed. Unsubscribing removes them,
                // including the status row below.
                if (isSubscribed) {
                    OutlinedButton(
                        onClick = { model.requestTestPush(false) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = false,
                        shape = MaterialTheme.shapes.medium,
                        content = {
                            Text("Request Test Push DEBUG")
                        }
                    )
                    // The test status row animates in once state.test leaves Idle, and animates
                    // out when it returns to Idle.
                    AnimatedVisibility(
                        visible = state.test !is Loading.Idle,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        TestSubscriptionView(state)
                    }
                }
            }
        }
    }
}

@Composable
private fun SubscriptionStateView(subscription: Loading) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(Margin.spacing),
            horizontalArrangement = Arrangement.spacedBy(Margin.spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The else branch covers every Loading subtype not listed, such as Idle, and shows the
            // notifications-off icon.
            val icon = when {
                subscription is Loading.Progress -> iconz.MoreHoriz
                subscription is Loading.Success -> iconz.NotificationsActive
                subscription is Loading.Error -> iconz.ErrorOutline
                else -> iconz.NotificationsOff
            }
            // Progress and Idle share the neutral onBackground tint. Only Success and Error get
            // distinct colors.
            val color = when {
                subscription is Loading.Success -> MaterialColors.green_700
                subscription is Loading.Error -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onBackground
            }
            // The tint animates from the old color to the new one whenever the subscription state
            // changes.
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = animateColorAsState(targetValue = color).value,
            )
            Text(
                text = stringResource(
                    id = when {
                        // Branch order does not matter here, because each case tests a different
                        // Loading subtype.
                        subscription is Loading.Success -> R.string.subscribed_message
                        subscription is Loading.Progress -> R.string.loading
                        subscription is Loading.Error -> R.string.error
                        else -> R.string.unsubscribed_message
                    }
                ),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
private fun TestSubscriptionView(state: NotificationsState) {
    // Error gets the error color but falls to the NotificationsOff icon below, because no icon
    // branch matches Error.
    val color = when (state.test) {
        is Loading.Success -> MaterialColors.green_700
        is Loading.Error -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onBackground
    }
    val icon = when {
        state.test is Loading.Success -> iconz.CheckCircle
        state.test is Loading.Progress -> iconz.MoreHoriz
        state.test is Loading.Progress && state.test.progress != 0f -> iconz.MoreHoriz
        else -> iconz.NotificationsOff
    }
    // The nonzero-progress check must come before the plain Progress branch. For example, progress
    // 0.5f gives test_push_requested, while 0f falls through to loading. Idle yields an empty
    // message.
    val message = when {
        state.test is Loading.Success -> stringResource(R.string.test_push_received)
        state.test is Loading.Progress && state.test.progress != 0f -> stringResource(R.string.test_push_requested)
        state.test is Loading.Progress -> stringResource(R.string.loading)
        state.test is Loading.Error -> stringResource(R.string.test_push_request_error)
        else -> ""
    }
    val context = LocalContext.current
    // Keyed on state.test, so the effect runs again on each change of the test state. A local
    // notification is posted only when the test reaches Success and the state is not silent; a
    // silent success only updates this row.
    LaunchedEffect(state.test) {
        if (state.test is Loading.Success && !state.silent) {
            showNotification(context = context)
        }
    }
    // Icon and text sit side by side with a small gap, and the icon is sized to Margin.l.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Margin.s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(Margin.l),
            tint = animateColorAsState(targetValue = color).value,
        )
        Text(
            text = message,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Posts directly through NotificationManager on FcmService's channel and group. setAutoCancel
 * dismisses the notification when it is tapped.
 */
private fun showNotification(context: Context) {
    val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val builder = NotificationCompat.Builder(context, FcmService.CHANNEL_STR_ID)
        .setSmallIcon(R.drawable.splash)
        .setGroup(FcmService.GROUP_STR_ID)
        .setAutoCancel(true)
        .setContentTitle(context.getString(R.string.test_push_received))
        .setContentText(context.getString(R.string.subscribed_message))
    // The id is always 0, so each successful non-silent test replaces the previous test
    // notification instead of stacking a new one.
    mNotifyMgr.notify(0, builder.build())
}
