/*
 * Shows the face image picker for image search, with the image from ImageSearchState, and passes
 * each bitmap it produces to FaceModel.setFaceImage.
 */
package com.pelrafen.an4.ui.search.face

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelrafen.an4.ui.search.ImageSearchState

internal class FaceFilterViewImageContent(
    private val imageSearchState: ImageSearchState,
    private val model: FaceModel,
) {
    @Composable
    operator fun invoke(filterLayout: ColumnScope) {
        filterLayout.FilterFaceImage(
            image = imageSearchState.image,
            onFaceImage = { bitmap -> model.setFaceImage(bitmap) },
        )
    }
}
