/*
 * Shrinks a cropped bitmap, encodes it as Base64 for the success callback, recycles both bitmaps
 * and then marks the model's snapshot loading as successful.
 */
package com.pelrafen.an4.ui.event

import android.graphics.Bitmap

import com.pelrafen.utils.BitmapUtils
import com.pelrafen.utils.ui.Loading

import kotlin.math.min

class CroppedImageHandler(
    private val onSuccess: (snapshot: String) -> Unit,
    private val model: EventItemModel,
) {

    operator fun invoke(bitmap: Bitmap) {
        // Height is capped at 200, so a 1080-pixel image drops to 200 while a 150-pixel one keeps
        // 150.
        val resizeBitmap = BitmapUtils.resized(
            bitmap = bitmap,
            newHeight = min(bitmap.height, 200)
        )
        val base64 = BitmapUtils.bitmapToBase64String(bitmap = resizeBitmap)

        bitmap.recycle()
        resizeBitmap.recycle()

        onSuccess(base64)
        model._state.value = model.state.value?.copy(loadingSnapshot = Loading.Success())
    }
}
