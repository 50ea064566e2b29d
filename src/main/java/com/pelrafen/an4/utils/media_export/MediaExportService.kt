/*
 * Each start command carries one export in its extras. From them it builds a target file name, a
 * Notifier keyed by the counter extra, and a MediaExporter launched on an IO scope. The Notifier
 * is the exporter's listener: it turns progress into notifications and stops the service for that
 * startId once the export ends. Several exports can overlap. stopSelf(startId) ends the service
 * only when that id belongs to the latest start.
 */
package com.pelrafen.an4.utils.media_export

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File

/**
 * Exports a clip or a frame of a camera of the current server (the extras of the camera screen's
 * export: cameraId, storage_id, counter, begin, end, type, format) into the app's Movies or Pictures
 * folder, and tells its progress in a notification.
 */
class MediaExportService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without extras is dropped, and its start is ended at once.
        val extras = intent?.extras ?: return START_NOT_STICKY.also { stopSelf(startId) }
        // valueOf throws for an unknown name. That error surfaces from onStartCommand itself and
        // is not shown in a notification.
        val type = MediaExport.Type.valueOf(extras.getString("type") ?: MediaExport.Type.IMAGE.name)
        val format = MediaExport.FileFormat.valueOf(extras.getString("format") ?: MediaExport.FileFormat.jpg.name)
        val cameraId = extras.getString("cameraId").orEmpty()
        val begin = extras.getLong("begin")
        val video = type == MediaExport.Type.VIDEO
        val dir = getExternalFilesDir(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) ?: filesDir
        // Example: cameraId "hosts/Cam 1" with begin 1000 gives hosts_Cam_1_1000.mjpeg for a clip.
        // The extension follows the type, not the format extra.
        val file = File(dir, cameraId.replace(Regex("[^A-Za-z0-9._-]"), "_") + "_$begin." + if (video) "mjpeg" else "jpg")
        // counter doubles as the notification id, so exports need distinct counters to keep
        // separate notifications.
        val notifier = Notifier(extras.getLong("counter").toInt(), file.name) { stopSelf(startId) }
        scope.launch {
            try {
                // Waits for the current server's client and connects it if needed. A connection
                // error lands in the catch below and is reported as NETWORK.
                val client = App.component.clientProvider.last.first()
                MediaExporter(contentResolver, client, notifier, cameraId, file)
                    .start(type, format, begin, extras.getLong("end", begin), extras.getString("storage_id").orEmpty(), isUtc = true)
            } catch (e: Exception) {
                Timber.e(e, "export")
                notifier.onFailed(MediaExport.ErrorReason.NETWORK, e.message.orEmpty())
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels client lookups that are still running. An export already handed to MediaExporter
        // runs on that exporter's own scope.
        scope.cancel()
        super.onDestroy()
    }

    private inner class Notifier(private val id: Int, private val name: String, private val done: () -> Unit) : MediaExport.Listener {
        private val manager = NotificationManagerCompat.from(this@MediaExportService)

        init {
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, getString(R.string.media_export_channel), NotificationManager.IMPORTANCE_LOW))
            }
        }

        private fun show(text: String, progress: Int?) {
            // With notifications off, nothing is shown, but onSuccess and onFailed still call
            // done.
            if (!manager.areNotificationsEnabled()) return
            val builder = NotificationCompat.Builder(this@MediaExportService, CHANNEL)
                .setSmallIcon(R.drawable.ic_archive)
                .setContentTitle(getString(R.string.media_export_channel))
                .setContentText(text)
                .setOngoing(progress != null)
            // Progress 0 shows an indeterminate bar, which covers the wait before any data
            // arrives.
            if (progress != null) builder.setProgress(100, progress, progress == 0)
            try {
                manager.notify(id, builder.build())
            } catch (e: SecurityException) {
                Timber.w(e)
            }
        }

        override fun onPreparing(percent: Int) = show(getString(R.string.media_export_progress, name), percent)

        override fun onStarted() = show(getString(R.string.media_export_progress, name), 0)

        override fun onDownloading(percent: Int, bytesRead: Long, contentLength: Long) =
            show(getString(R.string.media_export_progress, name), percent)

        override fun onSuccess(uri: Uri) {
            show(getString(R.string.media_export_done, name), null)
            done()
        }

        override fun onFailed(reason: MediaExport.ErrorReason, message: String) {
            // The failure notification shows the reason's name; the message is not shown.
            show(getString(R.string.media_export_failed, reason.name), null)
            done()
        }
    }

    companion object {
        private const val CHANNEL = "media_export"
    }
}
