/*
 * Advertises a DNS-SD service of this app's type on the given port through Android's NsdManager,
 * so other devices on the network can find it. Only one registration exists at a time: serve
 * removes any earlier one first, and stopService unregisters the current one.
 */
package com.pelrafen.an4.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import timber.log.Timber

/** Makes this TV findable on the local network (DNS-SD type SERVICE_TYPE) while its login waits. */
class NSDmanager(private val context: Context) {
    private var listener: NsdManager.RegistrationListener? = null

    fun serve(port: Int) {
        // A listener can be registered only once, so any previous registration is removed before a
        // new one is made.
        stopService()
        val info = NsdServiceInfo().apply {
            // The system may rename the service on a name clash. onServiceRegistered logs the name
            // actually in use.
            serviceName = "an4 TV"
            serviceType = SERVICE_TYPE
            setPort(port)
        }
        listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Timber.i("NSD registered ${info.serviceName}")
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Timber.e("NSD registration failed: $errorCode")
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }.also { manager().registerService(info, NsdManager.PROTOCOL_DNS_SD, it) }
    }

    fun stopService() {
        listener?.let { manager().unregisterService(it) }
        listener = null
    }

    private fun manager() = context.getSystemService(NsdManager::class.java)!!

    companion object {
        const val SERVICE_TYPE = "_an4tv._tcp"
    }
}
