/*
 * Shared vocabulary of an export: what to save, the file format asked for, why an export failed,
 * and the callbacks through which an exporter reports progress.
 */
package com.pelrafen.an4.utils.media_export

import android.net.Uri

/** An export of a camera's archive: a clip or a frame, saved to a file. */
interface MediaExport {
    enum class Type { VIDEO, IMAGE }

    enum class FileFormat { mp4, jpg }

    /**
     * As MediaExporter maps them: NO_DATA is nothing recorded, NETWORK is a server or connection
     * error, and FILE is everything else.
     */
    enum class ErrorReason { NO_DATA, NETWORK, FILE }

    /** Called on the exporter's thread. */
    interface Listener {
        fun onPreparing(percent: Int)
        fun onStarted()
        /** contentLength: -1 while unknown. */
        fun onDownloading(percent: Int, bytesRead: Long, contentLength: Long)
        fun onSuccess(uri: Uri)
        fun onFailed(reason: ErrorReason, message: String)
    }
}
