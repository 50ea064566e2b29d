/*
 * Renders AuditView when this object is invoked as a composable, passing the serverId that it
 * reads from any NavTarget without a cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.audit.AuditView
import com.pelrafen.an4.ui.utils.NavTarget

internal class AuditNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        AuditView(
            navTarget.serverId
        )
    }
}
