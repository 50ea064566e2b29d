/*
 * Tests, with native graphics so bitmaps decode and compare for real, the MJPEG and VLC players,
 * media export and small video helpers against one StubServer shared by the whole class. Each test
 * instance connects an AxxonNextClient to that server, picks the Entrance camera and its first
 * archive's storage, and works from recorded, which floors the clock to the hour, goes back five
 * hours and adds one minute. Players report through Recorder, and waitFor polls Recorder's lists.
 * Expected frames are built with Frames.jpeg and compared byte for byte or through Bitmap.sameAs.
 */
package com.pelrafen.an4.utils.players

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import com.pelrafen.an4.App
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.media_export.MediaExportService
import com.pelrafen.api.util.StringUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.media_export.MediaExport
import com.pelrafen.an4.utils.media_export.MediaExporter
import com.pelrafen.an4.utils.mjpeg.BitmapVideoFrame
import com.pelrafen.an4.utils.mjpeg.MjpegStream
import com.pelrafen.an4.utils.mjpeg.decode
import com.pelrafen.an4.utils.video.exo.BufferDataSource
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.api.axxonnext.AxxonNextClient
import com.pelrafen.model.Server
import com.pelrafen.model.ServerKind
import com.pelrafen.model.axxonnext.Statistic
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.server.Frames
import stubs.server.StubServer
import java.io.File
import java.util.Collections

/** The players and the export against the server stand-in's MJPEG streams and frames. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayersTest {
    companion object {
        private lateinit var stub: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            stub = StubServer().start()
        }

        @AfterClass @JvmStatic
        fun stop() = stub.stop()

        /**
         * One hour in milliseconds. It is used to floor the clock to whole hours and to reach a
         * time with no recording.
         */
        private const val HOUR = 3_600_000L
    }

    /**
     * Each test instance builds the client and blocks until connect returns.
     */
    private val client = AxxonNextClient.Builder().build("127.0.0.1", stub.port.toLong(), "root", "root", false)
        .also { runBlocking { it.connect(false) } }
    /**
     * The camera is matched by a name suffix, and first throws if none matches.
     */
    private val camera = client.configuration().cameras().first { it.name.endsWith("Entrance") }
    /**
     * The first archive's storage id is used by the exports, and !! fails the instance if it is
     * null.
     */
    private val storage = camera.archives.first().storageId!!
    /** Recorded: Entrance records the first 45 minutes of every hour. */
    private val recorded = System.currentTimeMillis() / HOUR * HOUR - 5 * HOUR + 60_000

    /**
     * Keeps what the players report. Its lists are synchronized because the callbacks may run on
     * other threads than the one that reads them.
     */
    private class Recorder : PlayerMJPEG.Listener, PlayerVLC.Listener {
        val images: MutableList<Bitmap> = Collections.synchronizedList(mutableListOf())
        val times: MutableList<Long> = Collections.synchronizedList(mutableListOf())
        val batch: MutableList<Pair<BitmapVideoFrame, Boolean>> = Collections.synchronizedList(mutableListOf())
        val urls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        /**
         * A null bitmap is not recorded.
         */
        override fun onImage(bitmap: Bitmap?, blurred: Boolean) { bitmap?.let(images::add) }
        override fun onTimeUpdated(time: Long) { times.add(time) }
        /**
         * Stores each preview of a batch together with the flag that marks the final one.
         */
        override fun onImageOfBatch(bvf: BitmapVideoFrame, isLast: Boolean) { batch.add(bvf to isLast) }
        /**
         * Receives the URL that a VLC player is told to play, which the multicam test inspects.
         */
        override fun playUrl(videoUrl: String) { urls.add(videoUrl) }
        override fun onHasSubtitles(hasSubtitles: Boolean) {}
        override fun onInfo(info: PlayerBase.Info) {}
        override fun onNewSubtitles(subtitles: String) {}
        override fun onStartPlayback() {}
        override fun onStopPlayback() {}
        override fun onWaiting(value: Boolean) {}
        override fun urlToShare(url: String) {}
        override fun onHasSound(hasSound: Boolean) {}
        override fun playAudioSample(audioBytes: ByteArray) {}
        override fun stop() {}
    }

    /**
     * Checks every 20 ms for up to 10 s. If the condition never holds, withTimeout throws
     * TimeoutCancellationException.
     */
    private fun waitFor(what: String, condition: () -> Boolean) = runBlocking {
        withTimeout(10_000) { while (!condition()) kotlinx.coroutines.delay(20) }
        assertTrue(what, condition())
    }

    /**
     * Builds the JPEG expected from the server for a time, label and height, and decodes it for
     * sameAs.
     */
    private fun frame(time: Long, label: String, height: Int) = decode(Frames.jpeg("Entrance", time, label, height)).bitmap!!

    @Test
    fun `the MJPEG player shows live frames, then the archive's frames from a time`() {
        val recorder = Recorder()
        // Requests 180 px frames, and the first live image must have that height.
        val player = PlayerMJPEG(client, camera, BitmapCache(), recorder).apply { setDesiredHeight(180) }
        player.playLive()
        waitFor("live frames") { recorder.images.size >= 2 }
        assertEquals(Player.State.Live, player.state)
        assertEquals(180, recorder.images[0].height)
        // A live frame's time must be within 5 s of the device clock.
        assertTrue(Math.abs(recorder.times[0] - System.currentTimeMillis()) < 5_000)

        // Plays from recorded with 1, which the expected frame label below reads as x1.0.
        player.playArchive(recorded, 1)
        recorder.images.clear()
        recorder.times.clear()
        waitFor("archive frames") { recorder.images.size >= 3 }
        assertEquals(Player.State.Archive, player.state)
        // The first archive frame must equal the frame drawn at exactly recorded, labelled with
        // speed 1.0, at 180 px.
        assertTrue("the first archive frame is the one at the time", recorder.images[0].sameAs(frame(recorded, "ARCHIVE x1.0", 180)))
        // Reported times start within a second after recorded and must increase.
        assertTrue(recorder.times.first() - recorded in 0..1_000 && recorder.times.last() > recorder.times.first())
        player.stop()
        assertEquals(Player.State.Stopped, player.state)
        player.destroy()
    }

    @Test
    fun `snapshot of a time gives its frame, and a batch of previews leaves out times with no recording`() {
        val recorder = Recorder()
        val player = PlayerMJPEG(client, camera, BitmapCache(), recorder)
        player.snapshot(recorded)
        waitFor("snapshot") { recorder.images.isNotEmpty() }
        // A single snapshot is expected at 360 px with the plain ARCHIVE label.
        assertTrue(recorder.images[0].sameAs(frame(recorded, "ARCHIVE", 360)))

        val future = System.currentTimeMillis() + HOUR
        // Passes three times in a set: one an hour ahead, where nothing is recorded, and two
        // recorded ones a second apart.
        player.snapshots(setOf(future, recorded + 1_000, recorded))
        waitFor("previews") { recorder.batch.any { it.second } }
        // Only the recorded times come back, oldest first, and only the last of them is flagged as
        // final.
        assertEquals(listOf(recorded to false, recorded + 1_000 to true), recorder.batch.map { it.first.dateUtc to it.second })
        assertEquals(PlayerBase.PREVIEW_HEIGHT, recorder.batch[0].first.bitmap!!.height)
        player.destroy()
    }

    @Test
    fun `an export writes the frames of the interval, or the frame at a time, or fails where nothing is recorded`() {
        // Holds, in order, the Uri of each success or the reason of each failure. Each export
        // waits for its own result before the next one starts.
        val results = Collections.synchronizedList(mutableListOf<Any>())
        val listener = object : MediaExport.Listener {
            override fun onPreparing(percent: Int) {}
            override fun onStarted() {}
            override fun onDownloading(percent: Int, bytesRead: Long, contentLength: Long) {}
            override fun onSuccess(uri: Uri) { results.add(uri) }
            override fun onFailed(reason: MediaExport.ErrorReason, message: String) { results.add(reason) }
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val clip = File(context.cacheDir, "clip.mjpeg")
        MediaExporter(context.contentResolver, client, listener, camera.id, clip)
            .start(MediaExport.Type.VIDEO, MediaExport.FileFormat.mp4, recorded, recorded + 1_000, storage, isUtc = true)
        waitFor("clip") { results.size == 1 }
        assertEquals(Uri.fromFile(clip), results[0])
        // Reads frames until MjpegStream.next returns null.
        val frames = MjpegStream(clip.inputStream()).let { s -> generateSequence { s.next() }.toList() }
        // At five frames a second, one second gives about 5 frames, and the range 4..7 allows for
        // the ends of the interval.
        assertTrue("5 frames a second for a second: ${frames.size}", frames.size in 4..7)
        assertTrue(frames[0].contentEquals(Frames.jpeg("Entrance", recorded, "ARCHIVE x1.0", 0)))

        val image = File(context.cacheDir, "frame.jpg")
        MediaExporter(context.contentResolver, client, listener, camera.id, image)
            .start(MediaExport.Type.IMAGE, MediaExport.FileFormat.jpg, recorded, 0, storage, isUtc = true)
        waitFor("frame") { results.size == 2 }
        assertTrue(image.readBytes().contentEquals(Frames.jpeg("Entrance", recorded, "ARCHIVE", 0)))

        val none = File(context.cacheDir, "none.mjpeg")
        MediaExporter(context.contentResolver, client, listener, camera.id, none)
            .start(MediaExport.Type.VIDEO, MediaExport.FileFormat.mp4, recorded + 50 * 60_000, recorded + 51 * 60_000, storage, isUtc = true)
        waitFor("no data") { results.size == 3 }
        assertEquals(MediaExport.ErrorReason.NO_DATA, results[2])
        // A failed export must leave no file behind.
        assertFalse(none.exists())
    }

    @Test
    fun `the play method of prefs where the server serves it, else the default`() {
        val axxonNext = Server(1, ServerKind.AxxonNext)
        val intellect = Server(2, ServerKind.Intellect)
        // A stored name is kept only when that server kind offers the method, and an unknown name
        // falls back to the default.
        assertEquals(Player.Method.MP4_WS, Player.Method.playMethodByName(server = axxonNext, name = "MP4_WS"))
        assertEquals(Player.Method.default, Player.Method.playMethodByName(server = intellect, name = "MP4_WS"))
        assertEquals(Player.Method.default, Player.Method.playMethodByName(server = axxonNext, name = "gone"))
        assertEquals(Player.Method.RTSP, Player.Method.playMethodByName(server = intellect, name = "RTSP"))
        // RTSP must not be offered to AxxonNext in multicam mode.
        assertFalse(Player.Method.RTSP in Player.Method.playMethods(axxonNext, multicam = true))
        assertTrue(Player.Method.RTSP.isVlc && Player.Method.MP4_WS.isWS && !Player.Method.MJPEG.isVlc)
    }

    @Test
    fun `multicam tiles past the live limit show a snapshot, and the limit is reported`() = runBlocking {
        // With a lambda that returns 1, the test expects a second live player to be refused.
        val manager = PlaybackManager { 1 }
        val stream = Statistic.makeFake(Statistic.StreamType.H264, 0)
        val cameras = client.configuration().cameras()
        val first = Recorder()
        val second = Recorder()
        // This player takes the one live slot and must receive an RTSP URL on the server's port.
        PlayerVLC(client, cameras[0], BitmapCache(), manager, stream, first, rtsp = true).playLive()
        val refused = PlayerVLC(client, cameras[1], BitmapCache(), manager, stream, second, rtsp = false)
        // Collection starts before the refused player plays, so the report is not missed. yield
        // lets the async block reach first().
        val reached = async { withTimeout(5_000) { manager.limitReachedFlow.first() } }
        yield()
        refused.playLive()
        // The flow must report the refused player's liveSourceId.
        assertEquals(refused.liveSourceId, reached.await())
        assertTrue(first.urls.single().startsWith("rtsp://127.0.0.1:${stub.port}/Media/live?"))
        // The refused player gets no URL, shows a snapshot instead and ends Stopped.
        assertTrue(second.urls.isEmpty())
        waitFor("snapshot instead") { second.images.isNotEmpty() }
        assertEquals(Player.State.Stopped, refused.state)
    }

    @Test
    fun `stream parts without a length, the rotation steps and the websocket buffer`() {
        val jpeg = Frames.jpeg("Entrance", recorded, "X", 90)
        // Two multipart parts without Content-Length, the second with no headers at all, each
        // ending in CRLF before the next boundary.
        val parts = "--f\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray() + jpeg + "\r\n--f\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray()
        val stream = MjpegStream(parts.inputStream())
        // Both parts must be split out by their delimiters, and the stream must then end with
        // null.
        assertTrue(stream.next()!!.contentEquals(jpeg) && stream.next()!!.contentEquals(jpeg) && stream.next() == null)

        // Rotation steps wrap around: 270 plus one step is 0, 0 minus one step is 270, and -270
        // degrees equals 90.
        assertEquals(RotationAngle.ANGLE_0, RotationAngle.ANGLE_270.next(1))
        assertEquals(RotationAngle.ANGLE_270, RotationAngle.ANGLE_0.next(-1))
        assertEquals(RotationAngle.ANGLE_90, RotationAngle.ofDegrees(-270))
        assertEquals(RotationAngle.ANGLE_180, RotationAngle.valueOf(RotationAngle.ANGLE_180.value))

        // A 4-byte buffer written with 3 bytes and then 3 more must read back only the last four,
        // 3 4 5 6. After finish, a further read gives RESULT_END_OF_INPUT.
        val buffer = BufferDataSource(capacity = 4)
        buffer.write(byteArrayOf(1, 2, 3))
        buffer.write(byteArrayOf(4, 5, 6))
        buffer.finish()
        val read = ByteArray(8)
        assertEquals(4, buffer.read(read, 0, 8))
        assertEquals(listOf<Byte>(3, 4, 5, 6), read.take(4))
        assertEquals(androidx.media3.common.C.RESULT_END_OF_INPUT, buffer.read(read, 0, 8))
    }

    @Test
    fun `the camera screen's export bundle starts the service, which saves the frame and tells so`() {
        // The extras name no server, so the stored server is made the current one in prefs.
        val id = App.component.db().servers().put(Prefs.SERVER("stub", "root", "root", "", 0, stub.url, ServerKind.AxxonNext))
        App.component.prefs().serverId = id
        // The extras follow the camera screen's bundle: trimmed camera id, storage with hosts, the
        // notification id in counter, the begin time, and type and format by name.
        val bundle = Bundle().apply {
            putString("cameraId", StringUtils.trimHosts(camera.archives.first().id))
            putString("storage_id", StringUtils.withHosts(storage))
            putLong("counter", 7)
            putLong("begin", recorded)
            putString("type", "IMAGE")
            putString("format", "jpg")
        }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val service = Robolectric.buildService(MediaExportService::class.java, Intent(context, MediaExportService::class.java).putExtras(bundle))
            .create().startCommand(0, 1).get()
        // The expected file is the trimmed archive id with / and : turned into _, followed by _
        // and the begin time, in the app's external Pictures directory.
        val file = File(service.getExternalFilesDir(Environment.DIRECTORY_PICTURES), StringUtils.trimHosts(camera.archives.first().id).replace('/', '_').replace(':', '_') + "_$recorded.jpg")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Notification 7 is the counter from the extras, and its text must start with "Saved".
        waitFor("saved") { notifications.getNotification(7)?.extras?.getString(Notification.EXTRA_TEXT)?.startsWith("Saved") == true }
        assertTrue(file.readBytes().contentEquals(Frames.jpeg("Entrance", recorded, "ARCHIVE", 0)))
    }
}
