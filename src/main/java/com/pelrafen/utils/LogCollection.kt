/*
 * Writes the app's log to daily text files, then packs and shares them. start plants a Timber tree
 * that appends each log call to the file for the current date. logs lists the files in name order,
 * zipFiles packs the chosen ones beside them, and shareFile hands the zip to a chooser through a
 * FileProvider. Each call to start plants one more tree, and every tree writes every line.
 */
package com.pelrafen.utils

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.pelrafen.api.util.StringUtils
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app log written to files (one a day, in files/logs) while log collection is on, and their sharing. */
object LogCollection {
    private fun dir(context: Context) = File(context.filesDir, "logs")

    /** Starts writing the app log to today's file. */
    fun start(context: Context) {
        // mkdirs runs once here, not on each line, so deleting the directory later makes appends
        // fail.
        val dir = dir(context).apply { mkdirs() }
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                val now = Date()
                // The file is chosen per line, so logging after midnight moves to a new file
                // without restarting. yyyy-MM-dd names sort by date.
                val file = File(dir, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt")
                val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now)
                // A throwable adds its stack trace after a line break; without one nothing is
                // added.
                val trace = t?.let { "\n" + Log.getStackTraceString(it) }.orEmpty()
                // The priority is mapped to a letter starting at Log.VERBOSE (2): 2 gives V, 3 D,
                // 4 I, 5 W, 6 E and 7 A. The lock on the tree keeps lines from concurrent threads
                // from interleaving.
                synchronized(this) { file.appendText("$time ${"VDIWEA"[priority - Log.VERBOSE]}/${tag.orEmpty()}: $message$trace\n") }
            }
        })
    }

    /**
     * null when the directory cannot be listed, e.g. before start has created it. Name order is
     * date order.
     */
    fun logs(context: Context): List<File>? = dir(context).listFiles()?.sortedBy { it.name }

    /**
     * The file name without .txt, followed by its size in brackets as StringUtils.readableFileSize
     * formats it.
     */
    fun makeListItemName(f: File) = "${f.nameWithoutExtension} (${StringUtils.readableFileSize(f.length())})"

    /** Packs the files into name.zip beside them. */
    fun zipFiles(files: List<File>, name: String): File {
        // files must not be empty, since first() throws on an empty list. The zip goes into the
        // first file's directory and overwrites an older zip of the same name.
        val zip = File(files.first().parentFile, "$name.zip")
        // use closes the stream, which finishes the archive, even when a copy throws.
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { f ->
                out.putNextEntry(ZipEntry(f.name))
                // Each entry is named by the file name alone.
                f.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }

    /** Offers the file to the apps that can receive it, through the app's FileProvider (authority). */
    fun shareFile(context: Context, file: File, authority: String, title: String) {
        // The authority must belong to a FileProvider of the app whose paths cover the file, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, authority, file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK lets a context that is not an Activity start the chooser; the read grant lets
        // the chosen app open the URI.
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
