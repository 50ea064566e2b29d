/*
 * Passes the bitmap to onSuccess; a null bitmap throws before onSuccess runs.
 */
package com.pelrafen.an4.ui.main

import android.graphics.Bitmap

internal suspend fun loadBitmapSuccess(
    onSuccess: (Bitmap) -> Unit,
    bitmap: Bitmap?
) {
    onSuccess(bitmap!!)
}
