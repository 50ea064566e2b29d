package com.pelrafen.an4.ui.search

import android.graphics.Bitmap

/** The face search's own filters: the similarity threshold (0..1), the chosen cameras (none: all) and the face. */
data class ImageSearchState(
    val accuracy: Float = 0.5f,
    val selectedCameraIds: Set<String> = emptySet(),
    val image: Bitmap? = null,
)

/** The plate search's pattern, with * and ? as wildcards. */
data class PlateSearchState(val regexp: String = "")
