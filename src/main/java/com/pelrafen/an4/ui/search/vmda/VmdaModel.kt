package com.pelrafen.an4.ui.search.vmda

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** The figure drawn over the video for a motion (VMDA) search: a zone, a line with its directions, or a transition. */
class VmdaModel {
    var zone: Rect? = null
        private set
    var line: Pair<Offset, Offset>? = null
        private set
    var lineDirections = Pair(true, true)
        private set
    var transition: Pair<Rect, Rect>? = null
        private set

    fun setZone(zone: Rect) {
        this.zone = zone
    }

    fun setLine(start: Offset, end: Offset) {
        line = start to end
    }

    fun setLineDirections(forward: Boolean, backward: Boolean) {
        lineDirections = forward to backward
    }

    fun setTransition(from: Rect, to: Rect) {
        transition = from to to
    }
}
