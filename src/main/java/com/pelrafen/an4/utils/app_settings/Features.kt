/*
 * Reads three settings from the config preferences: which features are on, which cloud login
 * providers are allowed, and which demo server URLs to list. It reads them again on every call, so
 * a change shows on the next call. Per-server and per-camera settings are stored as Gson JSON
 * strings in the settings table. Each get parses what the matching put wrote. When nothing is
 * stored, get returns a fresh entity with only its ids set.
 */
package com.pelrafen.an4.utils.app_settings

import android.content.SharedPreferences
import com.google.gson.Gson
import com.pelrafen.an4.db.CameraSettingEntity
import com.pelrafen.an4.db.RoomDB
import com.pelrafen.an4.db.ServerSettingEntity
import com.pelrafen.an4.utils.Prefs

/**
 * What this build of the app offers and where it connects, and the per-server and per-camera
 * settings kept in the database (get and put block: call them off the main thread).
 *
 * The offer is read from [config]: "features" (names that are on; all of [FEATURES] when absent),
 * "cloud_login_providers" (default [CLOUD_LOGIN_PROVIDERS]) and "demo_server_urls" (one URL a
 * line, default none). The cloud's URL is the one in prefs (cloudUrl).
 */
class Features(
    private val db: RoomDB,
    private val prefs: Prefs,
    private val config: SharedPreferences,
) {
    class Urls(val demoServerUrls: List<String>, val cloud: String)

    private val gson = Gson()

    /**
     * The !! holds because getStringSet returns the given non-null default when the key is absent.
     */
    fun hasFeature(name: String) = name in config.getStringSet("features", FEATURES)!!

    fun canLoginToCloudWith(provider: String) = provider in config.getStringSet("cloud_login_providers", CLOUD_LOGIN_PROVIDERS)!!

    /**
     * Example: "a\n\n  \nb" gives [a, b]. Blank lines are dropped, and the lines kept are not
     * trimmed.
     */
    fun urls() = Urls(config.getString("demo_server_urls", "")!!.lines().filter { it.isNotBlank() }, prefs.cloudUrl)

    /**
     * A pair with nothing stored yields a default entity, which is saved only once put is called
     * with it.
     */
    operator fun get(serverId: Long, cameraId: String): CameraSettingEntity =
        db.settings().get(serverId, cameraId)?.let { gson.fromJson(it, CameraSettingEntity::class.java) }
            ?: CameraSettingEntity(serverId, cameraId)

    fun put(entity: CameraSettingEntity) = db.settings().put(entity.serverId, entity.cameraId, gson.toJson(entity))

    fun get(serverId: Long): ServerSettingEntity =
        db.settings().get(serverId)?.let { gson.fromJson(it, ServerSettingEntity::class.java) }
            ?: ServerSettingEntity(serverId)

    fun put(entity: ServerSettingEntity) = db.settings().put(entity.serverId, gson.toJson(entity))

    companion object {
        val FEATURES = setOf("connect_cloud", "connect_direct")
        val CLOUD_LOGIN_PROVIDERS = setOf("google")
    }
}
