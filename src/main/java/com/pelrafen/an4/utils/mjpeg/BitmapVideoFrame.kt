/*
 * A frame with its timestamp. compareTo uses only dateUtc, so two frames with the same time
 * compare as equal.
 */
package com.pelrafen.an4.utils.mjpeg

import android.graphics.Bitmap

/** A decoded frame and its time (epoch ms, UTC); frames sort by time. */
class BitmapVideoFrame(val dateUtc: Long, val bitmap: Bitmap?) : Comparable<BitmapVideoFrame> {
    override fun compareTo(other: BitmapVideoFrame) = dateUtc.compareTo(other.dateUtc)
}
