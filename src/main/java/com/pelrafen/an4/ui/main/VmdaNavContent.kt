/*
 * Opens VmdaSearchView for the target camera of a NavTarget.Vmda; a target of any other NavTarget
 * subtype throws a ClassCastException here.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.search.vmda.VmdaSearchView
import com.pelrafen.an4.ui.utils.NavTarget

internal class VmdaNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        VmdaSearchView((navTarget as NavTarget.Vmda).targetCameraId)
    }
}
