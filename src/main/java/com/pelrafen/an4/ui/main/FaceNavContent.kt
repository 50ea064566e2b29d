/*
 * Opens image search for a NavTarget.Face, passing its camera id and base64 face image; the cast
 * on the first argument smart-casts navTarget for the second.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.search.face.SearchByImageView
import com.pelrafen.an4.ui.utils.NavTarget

internal class FaceNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        SearchByImageView(
            (navTarget as NavTarget.Face).targetCameraId,
            navTarget.targetFaceImageBase64
        )
    }
}
