/*
 * Turns a microphone or speaker into Flows: each source makes one audio request when its flow is
 * collected and emits the response body. AudioChunks then reads that body into byte chunks,
 * AudioNotEmpty drops empty ones and AudioToFrame wraps each chunk as an AudioFrame. The Live and
 * Arc classes at the end are named kinds of these three steps and behave the same way.
 */
package com.pelrafen.api.intellect

import com.pelrafen.model.AudioFrame
import com.pelrafen.model.AudioTypedOutput
import com.pelrafen.model.intellect.IntellectDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

/** The live sound of a microphone, as one streamed body (16-bit PCM). */
class AudioInLiveSource(private val client: IntellectClient, private val micId: String) {
    /**
     * Nothing is requested until the flow is collected, and each collection opens a new stream.
     */
    fun asFlow(): Flow<ResponseBody> = flow { emit(client.intellectAudioApi.live(micId)) }
}

/** The recorded sound of a microphone from begin to end (ms), as one streamed body. */
class AudioInArcSource(private val client: IntellectClient, private val micId: String, private val begin: Long, private val end: Long) {
    fun asFlow(): Flow<ResponseBody> = flow {
        emit(client.intellectAudioApi.archive(micId, IntellectDateTime(begin), IntellectDateTime(end)))
    }
}

/** Sends sound to a speaker; the answer is the server's. */
class AudioOutSource(private val client: IntellectClient, private val speakerId: String, private val output: AudioTypedOutput) {
    fun asFlow(): Flow<ResponseBody> = flow {
        emit(client.intellectAudioApi.out(speakerId, output.type, output.data.toRequestBody()))
    }
}

/** Cuts a streamed body into the chunks of up to CHUNK bytes that arrive, until it ends. */
open class AudioChunks : suspend (ResponseBody) -> Flow<ByteArray> {
    /**
     * flowOn(Dispatchers.IO) moves the blocking reads off the collector's dispatcher.
     */
    override suspend fun invoke(body: ResponseBody): Flow<ByteArray> = flow {
        // use closes the body when reading ends, fails or the collector stops.
        body.use {
            val buffer = ByteArray(CHUNK)
            while (true) {
                // read returns once some bytes arrive, at most 640, or -1 at the end of the
                // stream.
                val n = it.source().read(buffer)
                if (n < 0) break
                // The buffer is reused on the next read, so each chunk is a copy cut to n bytes.
                emit(buffer.copyOf(n))
            }
        }
    }.flowOn(Dispatchers.IO)

    companion object {
        const val CHUNK = 640
    }
}

open class AudioNotEmpty : suspend (ByteArray) -> Boolean {
    override suspend fun invoke(chunk: ByteArray) = chunk.isNotEmpty()
}

open class AudioToFrame : suspend (ByteArray) -> AudioFrame {
    override suspend fun invoke(chunk: ByteArray) = AudioFrame(chunk)
}

class AudioInLiveTransform : AudioChunks()
class AudioInLiveFilter : AudioNotEmpty()
class AudioInLiveMap : AudioToFrame()
class AudioInArcTransform : AudioChunks()
class AudioInArcFilter : AudioNotEmpty()
class AudioInArcMap : AudioToFrame()
