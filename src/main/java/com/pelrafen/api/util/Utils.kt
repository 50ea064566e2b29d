package com.pelrafen.api.util

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import okhttp3.Headers
import okhttp3.MultipartReader
import okhttp3.ResponseBody
import okio.Buffer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/** A search that ran but found nothing. */
class EmptyResultException(message: String = "empty result") : Exception(message)

/** Skips a field that a superclass declares under the same name, which Gson refuses otherwise. */
class SuperclassExclusionStrategy : ExclusionStrategy {
    override fun shouldSkipClass(clazz: Class<*>?) = false

    override fun shouldSkipField(f: FieldAttributes): Boolean {
        var c: Class<*>? = f.declaringClass.superclass
        while (c != null) {
            if (c.declaredFields.any { it.name == f.name }) return true
            c = c.superclass
        }
        return false
    }
}

/** A copy made through Java serialization, so nothing is shared with the original. */
@Suppress("UNCHECKED_CAST")
fun <T : Serializable> T?.deepCopy(): T? {
    if (this == null) return null
    val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(this) } }.toByteArray()
    return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as T }
}

@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<List<T>>.flatmapList(): Flow<T> = flatMapConcat { it.asFlow() }

class Part(val headers: Headers, val data: Buffer)

/** The parts of a multipart body, each read whole, as they arrive. */
fun ResponseBody.processMultipartResponse(): Flow<Part> = flow {
    use { body ->
        MultipartReader(body).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                emit(Part(part.headers, Buffer().also { part.body.readAll(it) }))
            }
        }
    }
}
