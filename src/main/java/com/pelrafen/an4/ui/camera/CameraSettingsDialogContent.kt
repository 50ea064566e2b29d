/*
 * Builds the body of the camera settings dialog as a column-scoped lambda: a rotation stepper, a
 * previews checkbox and a VLC settings group shown only in some modes, and Apply/Cancel buttons.
 * The rotation angle and previews flag live in MutableState objects passed in by the caller, so
 * edits persist across recompositions of the returned lambda. Nothing is reported until the user
 * confirms; then both values go to onSubmit and the dialog is dismissed.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.RotateLeft
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.settings.PrefCheckbox
import com.pelrafen.an4.ui.settings.PrefGroup
import com.pelrafen.an4.ui.settings.PrefRegulator
import com.pelrafen.an4.ui.settings.PrefsVLC
import com.pelrafen.an4.ui.settings.rememberBooleanSettingState
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.utils.ui.DialogButtons

/**
 * Returns content rather than emitting it, so the caller places it inside its own dialog column.
 */
@Composable
internal fun CameraSettingsDialogContent(
    state: CameraViewState,
    prefs: Prefs,
    onDismiss: () -> Unit,
    onSubmit: (rotationAngle: RotationAngle, downloadPreviews: Boolean) -> Unit,
    rotationAngleDelegate: MutableState<RotationAngle>,
    downloadPreviewsDelegate: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    var rotationAngle by rotationAngleDelegate
    var downloadPreviews by downloadPreviewsDelegate

    fun submitAndDismiss() {
        // Values are handed over before onDismiss runs, so the caller receives them before the
        // dialog closes.
        onSubmit(rotationAngle, downloadPreviews)
        onDismiss()
    }

    PrefRegulator(
        icon = iconz.RotateRight,
        title = stringResource(R.string.image_rotation),
        value = rotationAngle.value.toString(),
        iconMinus = iconz.RotateLeft,
        iconPlus = iconz.RotateRight,
        onChange = { direction: Int ->
            rotationAngle = rotationAngle.next(direction)
        }
    )

    if (state.features[Feature.Snapshots] == true && state.playMethod == Player.Method.MP4_WS) {
        // Shown only when the Snapshots feature maps to true (a missing entry counts as off) and
        // playback uses MP4_WS. The checkbox is drawn from prefs.batchDownloadSnapshots; toggles
        // go into downloadPreviews.
        PrefCheckbox(
            icon = iconz.Image,
            label = R.string.download_previews,
            checked = rememberBooleanSettingState(prefs.batchDownloadSnapshots),
            onCheckedChange = { downloadPreviews = it },
        )
    }

    if (state.playMethod.isVlc) {
        // VLC options appear only for VLC play methods.
        PrefGroup(
            title = R.string.vlcSettings,
            content = { PrefsVLC(prefs) },
        )
    }

    DialogButtons(
        text = R.string.apply_settings,
        dismiss = onDismiss,
        onConfirm = ::submitAndDismiss,
    )
}
