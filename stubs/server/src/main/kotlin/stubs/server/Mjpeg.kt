/*
 * Part of the server stand-in (StubServer.kt): the video it serves, drawn by itself: the camera's name, the time
 * and a label on a plain background, with the picture of a person a face event sees in its box, as single JPEG frames
 * and as MJPEG streams (multipart/x-mixed-replace); and the pictures of its persons, with the likeness of an image to
 * one (the face search).
 */
package stubs.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.delay
import java.awt.Color
import java.awt.Font
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SplittableRandom
import java.util.TimeZone
import javax.imageio.ImageIO
import kotlin.math.abs

object Frames {
    init {
        System.setProperty("java.awt.headless", "true")
    }

    /** One 16:9 JPEG frame `height` pixels high; face: a person's name and the box (fractions) their picture fills;
     * crop (left, top, right, bottom as fractions) cuts a part of it. */
    fun jpeg(name: String, time: Long, label: String, height: Int, crop: List<Float>? = null, face: Pair<String, List<Double>>? = null): ByteArray {
        val h = if (height in 90..2160) height else 360
        val w = h * 16 / 9
        var image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xff) / 255f, 0.45f, 0.45f)
        g.fillRect(0, 0, w, h)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, h / 10)
        g.drawString(name, h / 12, h / 4)
        g.font = Font(Font.MONOSPACED, Font.PLAIN, h / 14)
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        g.drawString(format.format(Date(time)) + " UTC", h / 12, h / 2)
        g.drawString(label, h / 12, h * 3 / 4)
        face?.let { (who, box) ->
            val x = (box[0] * w).toInt()
            val y = (box[1] * h).toInt()
            g.drawImage(person(who), x, y, (box[2] * w).toInt() - x, (box[3] * h).toInt() - y, null)
        }
        g.dispose()
        if (crop != null && crop.size == 4) {
            val x = (crop[0] * w).toInt().coerceIn(0, w - 1)
            val y = (crop[1] * h).toInt().coerceIn(0, h - 1)
            image = image.getSubimage(x, y, ((crop[2] * w).toInt() - x).coerceIn(1, w - x), ((crop[3] * h).toInt() - y).coerceIn(1, h - y))
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** A person's picture (size pixels square): background, shirt, hair, face and eyes in colours and places made from the name. */
    fun person(name: String, size: Int = 160): BufferedImage {
        val r = SplittableRandom(name.hashCode().toLong())
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(r.nextFloat(), 0.5f, 0.85f); fillRect(0, 0, size / 2, size)
            color = Color.getHSBColor(r.nextFloat(), 0.5f, 0.85f); fillRect(size / 2, 0, size - size / 2, size)
            color = Color.getHSBColor(r.nextFloat(), 0.6f, 0.6f); fillOval(size / 8, size * 3 / 4, size * 3 / 4, size / 2)
            color = Color.getHSBColor(r.nextFloat(), 0.7f, 0.35f); fillOval(size / 5, size / 10, size * 3 / 5, size * 3 / 5)
            color = Color.getHSBColor(0.07f, 0.25f + r.nextFloat() * 0.4f, 0.95f - r.nextFloat() * 0.3f)
            fillOval(size / 4, size / 5, size / 2, size * 2 / 3)
            color = Color.DARK_GRAY
            val eyes = size / 10 + r.nextInt(8) * size / 80
            fillOval(size / 2 - eyes - size / 20, size * 2 / 5, size / 10, size / 14)
            fillOval(size / 2 + eyes - size / 20, size * 2 / 5, size / 10, size / 14)
            font = Font(Font.SANS_SERIF, Font.BOLD, size / 9); color = Color.WHITE; drawString(name, size / 20, size / 8)
        }.dispose()
        return image
    }

    /** How like b a is: the share of the pixels of both, scaled to 32x32, whose colours differ by less than 40 (of 765). */
    fun similarity(a: BufferedImage, b: BufferedImage): Float {
        fun small(i: BufferedImage) = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).also {
            it.createGraphics().apply { drawImage(i.getScaledInstance(32, 32, Image.SCALE_AREA_AVERAGING), 0, 0, null) }.dispose()
        }
        val x = small(a)
        val y = small(b)
        var alike = 0
        for (i in 0 until 32) for (j in 0 until 32) {
            val p = Color(x.getRGB(i, j))
            val q = Color(y.getRGB(i, j))
            if (abs(p.red - q.red) + abs(p.green - q.green) + abs(p.blue - q.blue) < 40) alike++
        }
        return alike / 1024f
    }
}

/** Streams frames as MJPEG, five a second, while frame(i) draws frame i; null ends the stream. */
suspend fun RoutingContext.mjpeg(frame: (Int) -> ByteArray?) {
    val counters = call.counters
    call.respondBytesWriter(ContentType.parse("multipart/x-mixed-replace; boundary=frame")) {
        counters.streams.incrementAndGet()
        try {
            var i = 0
            while (true) {
                val jpeg = frame(i++) ?: break
                val head = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray()
                writeFully(head)
                writeFully(jpeg)
                writeFully("\r\n".toByteArray())
                flush()
                counters.bytesOut.addAndGet(head.size + jpeg.size + 2L)
                delay(200)
            }
        } finally {
            counters.streams.decrementAndGet()
        }
    }
}
