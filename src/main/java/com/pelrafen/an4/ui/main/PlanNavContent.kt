/*
 * Shows the plan for a server and camera; serverId comes from the base NavTarget, and only
 * cameraId needs the NavTarget.Plan cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.plan.PlanView
import com.pelrafen.an4.ui.utils.NavTarget

internal class PlanNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        PlanView(
            navTarget.serverId,
            (navTarget as NavTarget.Plan).cameraId
        )
    }
}
