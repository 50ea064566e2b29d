/*
 * Wraps a default-network callback in a cold flow. Each collector registers its own callback,
 * which is unregistered when its collection ends.
 */
package com.pelrafen.an4.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** Whether the device has a network: the current state first, then each change. */
class Connectivity(context: Context) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!

    val flow: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // A replacement network may already be active when one is lost, so the state is
                // read again instead of sending false.
                trySend(manager.activeNetwork != null)
            }
        }
        trySend(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
