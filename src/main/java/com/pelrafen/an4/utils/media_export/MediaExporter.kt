/*
 * Runs one export at a time on its own IO scope. start cancels the previous job, converts the
 * times to UTC, and launches either a single-frame download or a clip recording. Callbacks come
 * from that scope's thread: onPreparing first, then onStarted and onDownloading as data arrives,
 * and finally onSuccess or onFailed unless the job is cancelled. A failure or a cancellation
 * deletes the partial file.
 */
package com.pelrafen.an4.utils.media_export

import android.content.ContentResolver
import android.net.Uri
import com.pelrafen.an4.utils.mjpeg.openMjpeg
import com.pelrafen.api.common.Client
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.model.archive.TimeInterval
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.util.TimeZone

/**
 * Saves a camera's archive into file: IMAGE, the frame at beginTime (JPEG); VIDEO, the frames of
 * beginTime..endTime read from the archive stream (MJPEG: the JPEG frames one after another, whatever
 * fileFormat asks, as no mp4 muxer is at hand).
 */
class MediaExporter(
    contentResolver: ContentResolver,
    private val client: Client,
    private val listener: MediaExport.Listener,
    private val entityId: String,
    private val file: File,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Starts as a plain Job, so cancel and the first start always have something to cancel.
     */
    private var job: Job = Job()

    /** isUtc false: the times are local wall-clock times. */
    fun start(type: MediaExport.Type, fileFormat: MediaExport.FileFormat, beginTime: Long, endTime: Long, storageId: String, isUtc: Boolean) {
        job.cancel()
        // Local times are shifted by the zone offset. Example: 12:00 local in a UTC+3 zone becomes
        // 09:00 UTC.
        val begin = if (isUtc) beginTime else beginTime - TimeZone.getDefault().getOffset(beginTime)
        val end = if (isUtc) endTime else endTime - TimeZone.getDefault().getOffset(endTime)
        job = scope.launch {
            listener.onPreparing(0)
            try {
                file.parentFile?.mkdirs()
                if (type == MediaExport.Type.IMAGE) image(begin, storageId) else video(begin, end, storageId)
                listener.onSuccess(Uri.fromFile(file))
            } catch (e: CancellationException) {
                file.delete()
                throw e
            } catch (e: Exception) {
                file.delete()
                val reason = when {
                    // NoDataException is an IOException, so it is checked here first. A 404 or
                    // NoDataException maps to NO_DATA. Other HTTP errors, and IOExceptions other
                    // than FileNotFoundException, map to NETWORK. FileNotFoundException and every
                    // other error map to FILE.
                    e is HttpException && e.code() == 404 || e is NoDataException -> MediaExport.ErrorReason.NO_DATA
                    e is HttpException || e is IOException && e !is java.io.FileNotFoundException -> MediaExport.ErrorReason.NETWORK
                    else -> MediaExport.ErrorReason.FILE
                }
                listener.onFailed(reason, e.message.orEmpty())
            }
        }
    }

    fun cancel() {
        job.cancel()
    }

    private suspend fun image(time: Long, storageId: String) {
        // entityId is passed as both ids of the media call, and first takes the single JPEG the
        // flow gives. onStarted therefore fires only after the whole frame is in hand.
        val jpeg = client.media(entityId, entityId, storageId).frameArchive(0, time, null).first()
        listener.onStarted()
        file.writeBytes(jpeg)
        listener.onDownloading(100, jpeg.size.toLong(), jpeg.size.toLong())
    }

    /**
     * The stream plays in real time from the first recording in the interval: a frame's time is that
     * recording's begin plus the frame's arrival after the first one.
     */
    private suspend fun video(begin: Long, end: Long, storageId: String) {
        // The earliest recording in the interval sets where the stream starts. No recording at all
        // fails with NO_DATA before the stream is ever requested.
        val recording = client.archive().intervals(entityId, TimeInterval(begin, end), 1000, ThresholdLevel.Second, storageId)
            .intervals.minOfOrNull { it.begin } ?: throw NoDataException()
        // Example: begin 10:00 with the first recording at 10:02 gives start 10:02. A recording
        // that began before begin leaves start at begin.
        val start = maxOf(begin, recording)
        val (call, frames) = openMjpeg(client.mediaUrl().archive(entityId, storageId, start), client.authentication().header)
        // Cancelling the coroutine cancels the HTTP call, which unblocks a frames.next() that is
        // waiting on a read.
        currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        var written = 0L
        try {
            file.outputStream().use { out ->
                var first = 0L
                while (currentCoroutineContext().isActive) {
                    val jpeg = frames.next() ?: break
                    val now = System.currentTimeMillis()
                    if (first == 0L) {
                        first = now
                        listener.onStarted()
                    }
                    // Frame times come from the wall clock, so a clip records for about end -
                    // start ms of real time. Example: start 10:02 and end 10:05 stop after roughly
                    // three minutes. The frame past end is not written.
                    if (start + now - first > end) break
                    out.write(jpeg)
                    written += jpeg.size
                    // Example: begin 10:00, end 10:10, start 10:02, and 60 s after the first frame
                    // gives 30 percent. Because percent is measured from begin, a later start
                    // begins above 0.
                    val percent = if (end > begin) ((start + now - first - begin) * 100 / (end - begin)).toInt() else 100
                    // The clip's size is not known ahead, hence a contentLength of -1.
                    listener.onDownloading(percent.coerceIn(0, 100), written, -1)
                }
            }
        } finally {
            call.cancel()
        }
        // If no frame was written, the stream ended or passed end first, and this counts as
        // NO_DATA. start's catch then deletes the empty file.
        if (written == 0L) throw NoDataException()
    }

    private class NoDataException : IOException("nothing recorded")
}
