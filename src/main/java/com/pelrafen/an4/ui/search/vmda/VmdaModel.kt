/*
 * Holds the figure the draggables set and filters a camera's detector events against it. search
 * sorts the events oldest first and keeps, for each object key, the last box centre seen. Line and
 * transition tests therefore compare each box with the one before it, while zone tests need only
 * the current box.
 */
package com.pelrafen.an4.ui.search.vmda

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.SearchType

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

    /**
     * The events of cameraId from..to whose object meets the figure of type: overlaps the zone (moving, staying, many),
     * crosses the line in an enabled direction (line), or goes from the first zone into the second (transition).
     * An object's way is the boxes of its detector's events in time order. Newest first.
     */
    suspend fun search(client: Client, cameraId: String, type: SearchType, from: Long, to: Long): List<AlarmEvent> {
        // Last centre per entityId/detector key; it is updated for every event that has a box,
        // matching or not.
        val previous = mutableMapOf<String, Offset>()
        // Oldest first, so each event's predecessor is the earlier one; at most LIMIT events are
        // read.
        return client.events().detectors(from, to, 0, LIMIT, cameraId, "").sortedBy { it.dateUtc }.filter { event ->
            val box = event.bounds.firstOrNull() ?: return@filter false
            val rect = Rect(box.left, box.top, box.right, box.bottom)
            // put returns the old centre, which is null on an object's first box, so line and
            // transition cannot match that box.
            val before = previous.put("${event.entityId}/${event.detector}", rect.center)
            when (type) {
                SearchType.line -> before != null && crosses(before, rect.center)
                SearchType.transition -> before != null && transition?.let { (a, b) -> a.contains(before) && b.contains(rect.center) } == true
                else -> zone?.overlaps(rect) == true
            }
        }.reversed()
    }

    private fun crosses(p: Offset, q: Offset): Boolean {
        val (a, b) = line ?: return false
        fun side(o: Offset, s: Offset, e: Offset) = (e.x - s.x) * (o.y - s.y) - (e.y - s.y) * (o.x - s.x)
        // Both products negative means a strict crossing; touching or collinear points do not
        // count. Example: a=(0,0), b=(10,0), p=(5,-1), q=(5,1) give sides -10 and 10 of the line
        // and 10 and -10 of pq, so it crosses, and side(q)=10 picks first.
        if (side(p, a, b) * side(q, a, b) >= 0 || side(a, p, q) * side(b, p, q) >= 0) return false
        // first: toward the side where (b - a) x (q - a) > 0, as the line is drawn
        return if (side(q, a, b) > 0) lineDirections.first else lineDirections.second
    }

    private companion object {
        const val LIMIT = 1000
    }
}
