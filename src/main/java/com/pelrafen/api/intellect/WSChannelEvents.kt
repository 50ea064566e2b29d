/*
 * Decodes each incoming WebSocket frame as a UTF-8 string, parses it with the base class's gson
 * into an IntellectEvent, and emits it to two shared flows, first sharedFlow and then
 * sharedFlowWithHistory; a failure to parse or emit is logged to stderr along with the raw text,
 * and the frame is dropped.
 */
package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.api.util.websockets.ChannelEvents
import com.pelrafen.api.util.websockets.WSChannelEventsBase
import com.pelrafen.model.intellect.IntellectEvent
import com.google.gson.reflect.TypeToken
import okhttp3.HttpUrl

class WSChannelEvents(
    url: HttpUrl,
    path: String,
    mediaUrl: ClientApi.MediaUrl,
    authHeader: String,
) : WSChannelEventsBase(url, path, mediaUrl, authHeader), ChannelEvents {
    override suspend fun received(bytes: ByteArray) {
        val s = bytes.decodeToString()
        println("feix received message: $s")
        try {
            val event: IntellectEvent? = gson.fromJson(s, object : TypeToken<IntellectEvent>() {}.type)
            // A null parse result makes the !! throw, so neither flow gets the frame and the catch
            // below logs it.
            sharedFlow.emit(event!!)
            sharedFlowWithHistory.emit(event)
        } catch (e: Exception) {
            System.err.println("feix error parse json")
            System.err.println(bytes.decodeToString())
            e.printStackTrace()
        }
    }
}
