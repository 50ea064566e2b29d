/*
 * Keeps bitmaps in an LruCache whose limit is memory (32 MiB by default), not entry count. Keys
 * come only from the makeKey overloads, so a reader must build its key the same way as the writer.
 * Each entry records when it was put: getExpired rejects old entries by that time, while plain get
 * ignores age.
 */
package com.pelrafen.an4.utils.cache

import android.graphics.Bitmap
import android.util.LruCache
import java.util.concurrent.TimeUnit

/** Snapshots and previews in memory, by key, each with the time it was put; the least used go first. */
class BitmapCache(maxBytes: Int = 32 * 1024 * 1024) {
    private class Entry(val bitmap: Bitmap, val time: Long = System.currentTimeMillis())

    private val entries = object : LruCache<String, Entry>(maxBytes) {
        /**
         * Each entry is weighed by its bitmap's byte count, with at least 1, so every entry counts
         * toward maxBytes.
         */
        override fun sizeOf(key: String, value: Entry) = value.bitmap.byteCount.coerceAtLeast(1)
    }

    /** The live frame of a camera (any height). */
    fun makeKey(serverId: Long, cameraId: String) = "$serverId/$cameraId"

    /** A preview of a camera's archive at time. */
    fun makeKey(serverId: Long, cameraId: String, time: Long) = "$serverId/$cameraId/$time"

    /**
     * A null storageId or bounds becomes the text "null" inside the key.
     */
    fun makeKey(serverId: Long, archiveId: String, storageId: String?, time: Long, height: Int, bounds: String?) =
        "$serverId/$archiveId/$storageId/$time/$height/$bounds"

    fun put(key: String, b: Bitmap) {
        entries.put(key, Entry(b))
    }

    operator fun get(key: String): Bitmap? = entries.get(key)?.bitmap

    /**
     * The get call also marks the entry as recently used, just as a read does.
     */
    fun contains(key: String) = entries.get(key) != null

    fun del(key: String) {
        entries.remove(key)
    }

    /** The bitmap put less than amount units ago, else null. */
    fun getExpired(key: String, amount: Int, unit: TimeUnit): Bitmap? =
        entries.get(key)?.takeIf { System.currentTimeMillis() - it.time < unit.toMillis(amount.toLong()) }?.bitmap
}
