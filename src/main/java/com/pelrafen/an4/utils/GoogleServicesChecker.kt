/*
 * Reports whether Google Play services are usable on the device. Any result other than SUCCESS,
 * such as missing or outdated services, counts as unavailable.
 */
package com.pelrafen.an4.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/** Whether Google Play services can be used on this device (Google sign-in, analytics switch). */
class GoogleServicesChecker(private val context: Context) {
    fun isAvailable(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
}
