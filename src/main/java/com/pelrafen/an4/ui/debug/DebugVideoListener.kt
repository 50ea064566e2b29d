/*
 * Forwards video callbacks into two Compose states, so a debug screen can show the latest player
 * info and a short status text.
 */
package com.pelrafen.an4.ui.debug

import androidx.compose.runtime.MutableState
import com.pelrafen.an4.utils.players.PlayerBase
import com.pelrafen.an4.utils.video.DefaultVideoViewListener

class DebugVideoListener(
    private val infoState: MutableState<PlayerBase.Info>,
    private val statusState: MutableState<String>,
) : DefaultVideoViewListener() {

    override fun onInfo(info: PlayerBase.Info) {
        infoState.value = info
    }

    override fun onPreparing() {
        statusState.value = "preparing"
    }

    override fun onPlaybackStart() {
        statusState.value = "started"
    }

    override fun onPlaybackStop() {
        statusState.value = "stopped"
    }

    /**
     * The error code follows the prefix; for example, code 3 gives the status "err 3".
     */
    override fun onPlaybackError(e: Int) {
        statusState.value = "err $e"
    }
}
