/*
 * Maps clip keys to files under root, which is created when the cache is constructed. A clip
 * counts as cached only while its file exists and is non-empty.
 */
package com.pelrafen.an4.utils.cache

import android.net.Uri
import java.io.File

/** Exported clips as files in root, by key. */
class VideoCache(val root: File) {
    init {
        root.mkdirs()
    }

    /** A file name: the characters a file name cannot hold become '_'. */
    fun makeKey(entityId: String, localDateTime: String) = "${entityId}_$localDateTime".replace(Regex("[^A-Za-z0-9._-]"), "_")

    /**
     * length() is 0 for a missing file, so a missing file and an empty file both read as absent.
     */
    fun contains(key: String) = File(root, key).length() > 0

    operator fun get(key: String): Uri? = File(root, key).takeIf { it.length() > 0 }?.let(Uri::fromFile)
}
