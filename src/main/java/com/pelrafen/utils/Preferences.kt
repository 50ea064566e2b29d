/*
 * Property delegates backed by SharedPreferences. A PreferenceHolder supplies the preferences, and
 * each typed Preference reads and writes under the delegated property's name with the matching
 * getter and putter. Renaming a delegated property changes its key, so the old value is no longer
 * found and the default comes back.
 */
package com.pelrafen.utils

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A class whose properties are stored in [preferences], each under its property name. */
interface PreferenceHolder {
    val preferences: SharedPreferences
    val analytics: Analytics
}

/** A stored property: reads give [default] while the key is absent. */
abstract class Preference<T>(
    private val default: T,
    private val read: SharedPreferences.(String, T) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
) : ReadWriteProperty<PreferenceHolder, T> {
    /**
     * Reads the store on every access; the delegate caches nothing.
     */
    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T =
        thisRef.preferences.read(property.name, default)

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T) {
        // apply writes to disk in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        thisRef.preferences.edit().write(property.name, value).apply()
    }
}

/**
 * Each subclass only binds a typed getter and putter. A key stored with another type makes the
 * getter throw ClassCastException.
 */
class BooleanPreference(default: Boolean) :
    Preference<Boolean>(default, { k, d -> getBoolean(k, d) }, { k, v -> putBoolean(k, v) })

class IntPreference(default: Int) : Preference<Int>(default, { k, d -> getInt(k, d) }, { k, v -> putInt(k, v) })

class LongPreference(default: Long) : Preference<Long>(default, { k, d -> getLong(k, d) }, { k, v -> putLong(k, v) })

class FloatPreference(default: Float) :
    Preference<Float>(default, { k, d -> getFloat(k, d) }, { k, v -> putFloat(k, v) })

/**
 * getString's result is nullable, so ?: d keeps the property non-null.
 */
class StringPreference(default: String) :
    Preference<String>(default, { k, d -> getString(k, d) ?: d }, { k, v -> putString(k, v) })
