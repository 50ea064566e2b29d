/*
 * Builds the privacy page: a PrefsScreen with one checkbox row for fingerprint login, which starts
 * from the stored flag and writes each toggle back to it.
 */
package com.pelrafen.an4.ui.settings

import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz

/**
 * The row's state is read once, so if the flag changes elsewhere while the page is open, the row
 * does not show it.
 */
@Composable
fun PrefsPrivacyView(navController: NavHostController) {
    // Kept across recompositions so that the remembered setter below, keyed on it, is not rebuilt.
    val prefs = remember { App.component.prefs() }
    PrefsScreen(
        title = R.string.privacy,
        navController = navController
    ) {
        // The initial checked state and each toggle both go through prefs.isFingerprintEnabled.
        PrefCheckbox(
            icon = iconz.Fingerprint,
            label = R.string.fingerprint_login,
            checked = rememberBooleanSettingState(prefs.isFingerprintEnabled),
            onCheckedChange = remember(prefs) { { enabled: Boolean -> prefs.isFingerprintEnabled = enabled } }
        )
    }
}
