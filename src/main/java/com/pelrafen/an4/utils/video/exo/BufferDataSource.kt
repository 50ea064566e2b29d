/*
 * Passes bytes from a writer thread to ExoPlayer's reading thread through a fixed ring. Every
 * method holds the object's lock, and read waits on it until write or finish calls notifyAll.
 * After each write and read, new Bounds go to updates().
 */
package com.pelrafen.an4.utils.video.exo

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A media3 DataSource fed by a player (write) and read by ExoPlayer: a ring of cap bytes; a reader
 * waits for data, and a writer that catches up with the reader drops the oldest bytes.
 */
@UnstableApi
class BufferDataSource(private val capacity: Int = 4 * 1024 * 1024) : BaseDataSource(true) {

    /** start: the next byte to read, end: the next to write (positions in the ring), cap: its size. */
    data class Bounds(val start: Int = 0, val end: Int = 0, val cap: Int = 0)

    private val ring = ByteArray(capacity)
    /**
     * These are absolute byte counts. The ring index is the count mod capacity, and writePos -
     * readPos, at most capacity, is the data waiting to be read.
     */
    private var readPos = 0L
    private var writePos = 0L
    private var closed = false
    private var uri: Uri? = null
    private val bounds = MutableStateFlow(Bounds(cap = capacity))

    fun updates(): Flow<Bounds> = bounds

    fun write(bytes: ByteArray) = synchronized(this) {
        for (b in bytes) {
            ring[(writePos % capacity).toInt()] = b
            writePos++
        }
        // Example with capacity 8 and readPos 0: writing 10 bytes leaves writePos at 10 and
        // readPos at 2, with the first two bytes overwritten.
        if (writePos - readPos > capacity) readPos = writePos - capacity
        publish()
        (this as Object).notifyAll()
    }

    /** Ends the stream: the reader gets what is left, then the end. */
    fun finish() = synchronized(this) {
        closed = true
        (this as Object).notifyAll()
    }

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = synchronized(this) {
        if (length == 0) return 0
        // Blocks ExoPlayer's loader until bytes arrive or the stream is finished.
        while (readPos == writePos && !closed) (this as Object).wait()
        // End of input comes only once every written byte has been read.
        if (readPos == writePos) return C.RESULT_END_OF_INPUT
        val n = minOf(length.toLong(), writePos - readPos).toInt()
        for (i in 0 until n) buffer[offset + i] = ring[((readPos + i) % capacity).toInt()]
        readPos += n
        publish()
        bytesTransferred(n)
        n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        if (uri != null) transferEnded()
        uri = null
        // Finishing here wakes a reader waiting in read, which then gets the end.
        finish()
    }

    private fun publish() {
        // start equals end both when the ring is empty and when it is full.
        bounds.value = Bounds((readPos % capacity).toInt(), (writePos % capacity).toInt(), capacity)
    }
}
