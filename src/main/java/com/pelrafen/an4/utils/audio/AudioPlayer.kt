/*
 * Streams raw PCM into one AudioTrack. The track is built and started lazily on the first
 * playSamples call, so nothing is allocated until sound arrives.
 */
package com.pelrafen.an4.utils.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/** Plays the camera's sound: 16-bit PCM mono samples, 8 kHz, as they come. */
class AudioPlayer(private val sampleRate: Int = 8000) {
    private val track by lazy {
        val format = AudioFormat.Builder().setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        // The buffer is raised to at least 4096 bytes. If getMinBufferSize reports an error as a
        // negative value, the coerce also yields 4096.
        val size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(format).setBufferSizeInBytes(size.coerceAtLeast(4096))
            .setTransferMode(AudioTrack.MODE_STREAM).build().also { it.play() }
    }

    fun playSamples(bytes: ByteArray, offset: Int, size: Int) {
        // In stream mode this write blocks until the bytes fit in the buffer, so feeding faster
        // than the sample rate slows the caller.
        track.write(bytes, offset, size)
    }
}
