/*
 * Builds the root settings screen, passing the NavController to PrefsScreen and to one
 * RootPrefItem per settings section, each with that section's NavTarget.
 */
package com.pelrafen.an4.ui.settings

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.pelrafen.an4.ui.utils.NavTarget

@Composable
fun PrefsRootView(navController: NavController) {
    PrefsScreen(navController = navController) {
        RootPrefItem(navController, NavTarget.SettingsUI())
        RootPrefItem(navController, NavTarget.SettingsVideo())
        RootPrefItem(navController, NavTarget.SettingsNotifications())
        RootPrefItem(navController, NavTarget.SettingsDebug())
        // A new settings section needs another RootPrefItem call here, given its own NavTarget.
        RootPrefItem(navController, NavTarget.SettingsHelp())
    }
}
