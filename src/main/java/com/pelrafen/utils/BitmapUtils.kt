/*
 * Bitmap helpers for scaling, rotating, Base64 JPEG encoding and drawing detection boxes.
 * curveObjectBounds draws on a mutable copy, so the input bitmap is left as it was.
 */
package com.pelrafen.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.Base64
import java.io.ByteArrayOutputStream

object BitmapUtils {
    /** Scaled to newHeight, keeping the aspect ratio. */
    fun resized(bitmap: Bitmap, newHeight: Int): Bitmap {
        // Computed in Long so the product cannot overflow Int. A zero height counts as 1, and the
        // width is at least 1. For example, 1920×1080 scaled to 360 gives 1920·360/1080 = 640.
        val width = (bitmap.width.toLong() * newHeight / bitmap.height.coerceAtLeast(1)).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, newHeight.coerceAtLeast(1), true)
    }

    /** Turned by angle degrees clockwise; 0 gives the same bitmap. */
    fun rotate(bitmap: Bitmap?, angle: Int): Bitmap? {
        // Any multiple of 360, negative ones included, returns the input itself; null passes
        // through.
        if (bitmap == null || angle % 360 == 0) return bitmap
        val m = Matrix().apply { postRotate(angle.toFloat()) }
        // The filter flag smooths pixels on turns that are not right angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
    }

    fun bitmapToBase64String(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        // JPEG at quality 90; NO_WRAP keeps the Base64 text on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** A copy with each object's box (fractions of the frame) drawn on it as a rounded frame. */
    fun curveObjectBounds(bitmap: Bitmap, rects: List<RectF>): Bitmap {
        // ARGB_8888 and mutable, so a Canvas can draw on it.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        // The line is 1% of the height but at least 2 px: 1080 px gives 10.8, and 100 px gives 2.
        val stroke = (result.height / 100f).coerceAtLeast(2f)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.RED; strokeWidth = stroke }
        val canvas = Canvas(result)
        rects.forEach {
            // Fractions become pixels: a left edge of 0.25 on a 640-wide image is 160.
            val r = RectF(it.left * result.width, it.top * result.height, it.right * result.width, it.bottom * result.height)
            // The corner radius is twice the line width.
            canvas.drawRoundRect(r, stroke * 2, stroke * 2, paint)
        }
        return result
    }
}
