/*
 * A Player that does nothing: every call is ignored and state is always Stopped, so callers can
 * hold and call a player before a camera's streams are known without null checks.
 */
package com.pelrafen.an4.utils.players

/** The player before a camera's streams are known: plays nothing. */
object EmptyPlayer : Player {
    override val state = Player.State.Stopped
    /**
     * These ids can be written, but nothing here reads them.
     */
    override var liveSourceId = ""
    override var archSourceId = ""
    override var archStorageId: String? = null

    override fun playLive() {}
    override fun playArchive(time: Long, speed: Int) {}
    override fun stop() {}
    override fun destroy() {}
    override fun snapshot() {}
    override fun snapshot(time: Long) {}
    override fun snapshots(times: Set<Long>) {}
    override fun setDesiredHeight(height: Int) {}
    override fun setKeyframes(keyframes: Boolean) {}
    override fun setSpeakerDesired(desired: Boolean) {}
    override fun setSpeakerEnabled(enabled: Boolean) {}
    override fun updateSpeedForeground() {}
    override fun updateSpeedBackground() {}
}
