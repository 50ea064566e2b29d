/*
 * Turns the stored theme index into a cold flow. Each collector gets the current value first, then
 * a new value whenever the themeIndex key changes. The listener is removed when collection stops.
 */
package com.pelrafen.an4.utils

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/** The theme index (0 system, 1 light, 2 dark) as it is now and each time the settings change it. */
class ThemeHolder(private val prefs: Prefs) {
    val flow: Flow<Int> = callbackFlow {
        // The listener is kept in a local val for the life of the flow, because SharedPreferences
        // holds its listeners only weakly.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "themeIndex") trySend(prefs.themeIndex)
        }
        trySend(prefs.themeIndex)
        prefs.preferences.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
}
