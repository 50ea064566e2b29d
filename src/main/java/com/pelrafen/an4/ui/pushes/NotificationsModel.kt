/*
 * Tracks this device's push subscription on the current server. Every change goes through update,
 * which applies it under a lock and posts the result, so IO coroutines and the push receiver can
 * change the state from any thread. requestTestPush and changeSubscriptionState call the server's
 * pushes API on IO. testPushReceived records the test push's arrival.
 */
package com.pelrafen.an4.ui.pushes

import androidx.lifecycle.viewModelScope
import com.pelrafen.an4.ui.utils.ViewModelBase
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.model.push.PushRegistration
import com.pelrafen.model.push.PushTest
import com.pelrafen.utils.ui.Loading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException
import timber.log.Timber

/**
 * The current server's push subscription of this device (deviceId and token: prefs.pushToken). A test push the
 * server accepts means subscribed, one it does not know the device for (404) not; the test push's arrival (FcmService)
 * says whether the server still has the subscription.
 */
class NotificationsModel(private val clientProvider: ClientProvider, private val prefs: Prefs) : ViewModelBase<NotificationsState>() {
    /**
     * The authoritative state; _state only gets posted snapshots, which may reach observers later.
     */
    private var current = NotificationsState()

    /**
     * The read-modify-write runs under the model's monitor so that concurrent updates cannot lose
     * each other's changes. postValue allows calling it off the main thread.
     */
    private fun update(change: NotificationsState.() -> NotificationsState) = synchronized(this) {
        current = current.change()
        _state.postValue(current)
    }

    /** Asks a silent test push, whose answer tells the subscription state. */
    fun start() = requestTestPush(true)

    /** A silent test changes only the subscription state. */
    fun requestTestPush(silent: Boolean) {
        // silent is set first, so tested sees the new value. A silent request moves only
        // subscription to progress, while a visible one keeps subscription and sets test to
        // progress.
        update { copy(silent = silent, subscription = if (silent) Loading.Progress() else subscription).tested(Loading.Progress()) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                clientProvider.last.first().pushes().test(PushTest(prefs.pushToken))
                // The server accepting the test means subscribed. The visible test stays at
                // Progress(1f) until testPushReceived reports the push.
                update { copy(subscription = Loading.Success()).tested(Loading.Progress(1f)) }
            } catch (e: Exception) {
                Timber.w(e, "test push")
                // A 404 means the server does not know this device, so the state becomes not
                // subscribed (Idle) rather than an error; any other failure is an error.
                update { copy(subscription = if ((e as? HttpException)?.code() == 404) Loading.Idle else Loading.Error(e)).tested(Loading.Error(e)) }
            }
        }
    }

    /**
     * Reads silent from the state it is applied to, so a silent run never touches test.
     */
    private fun NotificationsState.tested(test: Loading) = if (silent) this else copy(test = test)

    fun testPushReceived(serverLongId: Long, subscribed: Boolean) {
        Timber.i("test push of server $serverLongId, subscribed: $subscribed")
        update { copy(subscription = if (subscribed) Loading.Success() else Loading.Idle).tested(Loading.Success()) }
    }

    fun clearDebugPush() = update { copy(testPush = null) }

    fun changeSubscriptionState() {
        // Read before the update replaces subscription with progress; it decides whether to
        // unregister or register.
        val subscribed = current.subscription is Loading.Success
        update { copy(subscription = Loading.Progress(), test = Loading.Idle) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val pushes = clientProvider.last.first().pushes()
                // The registration passes the push token for both of its fields.
                if (subscribed) pushes.unregister(prefs.pushToken) else pushes.register(PushRegistration(prefs.pushToken, prefs.pushToken))
                update { copy(subscription = if (subscribed) Loading.Idle else Loading.Success()) }
            } catch (e: Exception) {
                Timber.w(e, "push subscription")
                // On failure, the subscription shows an error rather than the state held before
                // the toggle.
                update { copy(subscription = Loading.Error(e)) }
            }
        }
    }
}
