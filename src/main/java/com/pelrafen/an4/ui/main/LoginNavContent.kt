/*
 * Shows the login screen, passing whether the NavTarget.Login allows going back; a target of any
 * other type fails at the cast.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.login.LoginView
import com.pelrafen.an4.ui.utils.NavTarget

internal class LoginNavContent(
    private val navTarget: NavTarget
) {

    @Composable
    operator fun invoke(modifier: Modifier) {
        LoginView((navTarget as NavTarget.Login).canGoBack)
    }
}
