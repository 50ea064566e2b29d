/*
 * Shows plate search for a NavTarget.Auto's camera and plate; the cast throws on any other
 * subtype, then smart-casts navTarget for the plate read.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.search.plate.SearchByPlateView
import com.pelrafen.an4.ui.utils.NavTarget

internal class AutoNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        SearchByPlateView(
            (navTarget as NavTarget.Auto).targetCameraId,
            navTarget.targetPlate
        )
    }
}
