package com.pelrafen.an4.ui.search.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Decoding runs on the caller's dispatcher; only the callback switches to Main.
 */
suspend fun CoroutineScope.loadFaceImage(
    context: Context,
    imageUri: MutableState<Uri?>,
    onFaceImage: (Bitmap?) -> Unit
) {
    val bitmap = try {
        when {
            // ImageDecoder exists only from API 28, so older devices use MediaStore.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                MediaStore.Images.Media.getBitmap(context.contentResolver, imageUri.value)
            }

            else -> {
                // A null uri throws here and, like any read or decode failure, yields a null bitmap.
                val source = ImageDecoder.createSource(context.contentResolver, imageUri.value!!)
                ImageDecoder.decodeBitmap(source)
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "error to handle photo uri")
        null
    }
    // The result is delivered on the main thread.
    launch(Dispatchers.Main) {
        onFaceImage(bitmap)
    }
}
