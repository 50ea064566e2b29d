/*
 * Turns an HTTP MJPEG response into JPEG byte arrays, one frame per next call, and decodes frames
 * to bitmaps on demand. openMjpeg sends the request on the shared OkHttpClient and returns the
 * Call, which the caller cancels to stop a blocked read. MjpegStream reads multipart headers line
 * by line until a blank line. It then takes the body by its length or by scanning JPEG markers.
 */
package com.pelrafen.an4.utils.mjpeg

import android.graphics.BitmapFactory
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

/** Decodes one JPEG frame; the bitmap is null where the bytes are no image. */
fun decode(jpeg: ByteArray, dateUtc: Long = 0): BitmapVideoFrame =
    BitmapVideoFrame(dateUtc, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size))

/**
 * Reads the JPEG frames of an MJPEG stream (multipart/x-mixed-replace): each part's bytes, by its
 * Content-Length or, without one, from the JPEG start marker to its end marker; also JPEG frames one
 * after another with no parts (an exported clip). null at the end.
 */
class MjpegStream(input: InputStream) {
    private val input = BufferedInputStream(input, 64 * 1024)

    fun next(): ByteArray? {
        var length = -1
        // Checked on every call, so a file of raw JPEGs with no part headers is read frame by
        // frame.
        if (startsJpeg()) return readJpeg()
        while (true) {
            val line = readLine() ?: return null
            // A malformed length resets to -1, so that part falls back to marker scanning if it
            // starts with a JPEG.
            if (line.startsWith("Content-Length:", ignoreCase = true)) length = line.substringAfter(':').trim().toIntOrNull() ?: -1
            // A blank line ends the part headers. Boundary lines and other headers are skipped by
            // the loop.
            if (line.isEmpty() && length >= 0) return readExactly(length)
            if (line.isEmpty() && startsJpeg()) return readJpeg()
        }
    }

    private fun readLine(): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            // ISO-8859-1 maps each byte to one char, so header text survives unchanged. A last
            // line with no newline is still returned.
            if (b < 0) return if (line.size() == 0) null else line.toString(Charsets.ISO_8859_1.name())
            if (b == '\n'.code) return line.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
            line.write(b)
        }
    }

    private fun readExactly(length: Int): ByteArray? {
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(bytes, read, length - read)
            // A stream cut off inside a part yields null, the same as the end of the stream.
            if (n < 0) return null
            read += n
        }
        return bytes
    }

    private fun startsJpeg(): Boolean {
        // mark(2) followed by reset peeks at two bytes without consuming them.
        input.mark(2)
        val start = input.read() == 0xFF && input.read() == 0xD8
        input.reset()
        return start
    }

    private fun readJpeg(): ByteArray? {
        val out = ByteArrayOutputStream()
        var previous = -1
        while (true) {
            val b = input.read()
            if (b < 0) return null
            out.write(b)
            // The frame ends at the first FF D9 byte pair, which is included in the bytes
            // returned.
            if (previous == 0xFF && b == 0xD9) return out.toByteArray()
            previous = b
        }
    }
}

/** The HTTP client of the media streams: a frame may take a while, a stream has no end. */
val mediaHttp: OkHttpClient = OkHttpClient.Builder().readTimeout(15, TimeUnit.SECONDS).build()

/** Opens the MJPEG stream at url; throws IOException when the server answers no stream. */
fun openMjpeg(url: HttpUrl, authHeader: String): Pair<Call, MjpegStream> {
    // An empty authHeader sends no Authorization header at all.
    val call = mediaHttp.newCall(Request.Builder().url(url).apply { if (authHeader.isNotEmpty()) header("Authorization", authHeader) }.build())
    // Blocks until the response headers arrive, so this must run off the main thread.
    val response = call.execute()
    if (!response.isSuccessful) {
        response.close()
        throw IOException("HTTP ${response.code} for $url")
    }
    // The response is left open while frames are read. Cancelling the returned call ends it.
    return call to MjpegStream(response.body!!.byteStream())
}
