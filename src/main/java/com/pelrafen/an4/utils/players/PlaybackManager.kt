/*
 * Keeps the set of keys that hold a slot. Both calls are synchronized on the manager, so players
 * on any thread can share one instance.
 */
package com.pelrafen.an4.utils.players

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Counts the video streams that play at once (the multicam tiles): past limit() a stream is refused
 * and its key goes to limitReachedFlow.
 */
class PlaybackManager(private val limit: () -> Int) {
    private val playing = mutableSetOf<String>()
    private val limitReached = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val limitReachedFlow: Flow<String> = limitReached

    @Synchronized
    fun acquire(key: String): Boolean {
        // A key already in the set gets in again without taking a second slot. limit() is read on
        // each call, so lowering it refuses only new keys.
        if (key in playing || playing.size < limit()) {
            playing.add(key)
            return true
        }
        // tryEmit does not suspend while the lock is held; the key is lost when no collector
        // listens or 16 keys are already unread.
        limitReached.tryEmit(key)
        return false
    }

    @Synchronized
    fun release(key: String) {
        playing.remove(key)
    }
}
