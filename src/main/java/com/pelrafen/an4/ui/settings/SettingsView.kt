/*
 * Builds a navigation graph for the settings screens, mapping each route to its own preferences
 * screen, and passes every screen the one controller created here.
 */
package com.pelrafen.an4.ui.settings

import androidx.compose.runtime.Composable
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import com.pelrafen.an4.ui.utils.NavTarget

@Composable
fun SettingsView(startDestination: String) {
    // The controller is remembered across recompositions, so the back stack survives redraws and
    // stays separate from any outer navigation host.
    val navController = rememberNavController()
    // startDestination has to equal one of the routes registered below for the graph to open on a
    // screen.
    NavHost(
        navController = navController,
        startDestination = startDestination,
    ) {
        // Each route string is read from a newly built NavTarget instance.
        composable(NavTarget.SettingsRoot().route) { PrefsRootView(navController) }
        composable(NavTarget.SettingsUI().route) { PrefsUIView(navController) }
        composable(NavTarget.SettingsVideo().route) { PrefsVideoView(navController) }
        composable(NavTarget.SettingsConnection().route) { PrefsConnectionView(navController) }
        composable(NavTarget.SettingsMaps().route) { PrefsMapsView(navController) }
        composable(NavTarget.SettingsNotifications().route) { PrefsNotificationsView(navController) }
        composable(NavTarget.SettingsPrivacy().route) { PrefsPrivacyView(navController) }
        composable(NavTarget.SettingsDebug().route) { PrefsDebugView(navController) }
        composable(NavTarget.SettingsHelp().route) { PrefsHelpView(navController) }
    }
}
