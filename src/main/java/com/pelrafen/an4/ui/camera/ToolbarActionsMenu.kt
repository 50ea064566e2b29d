/*
 * Builds the camera screen's overflow menu entries. Each entry either opens a dialog by setting a
 * MutableState<Boolean> flag, invokes a callback, or copies a string from CameraViewState to the
 * clipboard and shows a toast. The link entries appear only for non-empty strings, and the deep
 * link also needs archive mode. The resolution entry appears only for MJPEG streams, and its
 * dialog flag is remembered locally, unlike the caller-owned play-method and settings flags.
 */
package com.pelrafen.an4.ui.camera

import android.content.Context
import android.widget.Toast

import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.CopyAll
import androidx.compose.material.icons.rounded.PhotoSizeSelectLarge
import androidx.compose.material.icons.rounded.PictureInPicture
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString

import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.Iconz as iconz
import com.pelrafen.an4.ui.utils.titleResId
import com.pelrafen.model.axxonnext.Statistic
import com.pelrafen.utils.ui.MenuItem
import com.pelrafen.utils.ui.OverflowMenuScope

@Composable
internal fun OverflowMenuScope.ToolbarActionsMenu(
    stateCamera: CameraViewState,
    stateTimeline: TimelineState,
    onPipCalled: () -> Unit,
    stateSettings: CameraSettingsState2,
    model: CameraModel,
    openDialogPlayMethodChooser: MutableState<Boolean>,
    showSettingsDialog: MutableState<Boolean>
) {
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    MenuItem(
        icon = iconz.PlayArrow,
        labelTextId = R.string.play_method,
        trailingText = stateCamera.playMethod.titleResId(),
        enabled = true,
        action = {
            hideMenuAndOpenPlayMethodChooser(openDialogPlayMethodChooser)
        },
    )
    // Hidden when urlToShare is empty, so this menu never copies an empty URL.
    if (stateCamera.urlToShare.isNotEmpty()) {
        MenuItem(
            icon = iconz.ContentCopy,
            labelTextId = R.string.copy_video_url,
            enabled = true,
            action = {
                hideOverflowMenu()
                copyVideoUrl(
                    clipboardManager,
                    stateCamera,
                    context
                )
            }
        )
    }
    // In live mode, a non-empty deepLink still stays hidden.
    if (stateCamera.deepLink.isNotEmpty() && stateTimeline.isArchive) {
        MenuItem(
            icon = iconz.CopyAll,
            labelTextId = R.string.copy_deep_link,
            enabled = true,
            action = {
                hideOverflowMenu()
                copyDeepLink(
                    clipboardManager,
                    stateCamera,
                    context
                )
            }
        )
    }
    MenuItem(
        icon = iconz.PictureInPicture,
        labelTextId = R.string.picture_in_picture,
        enabled = true,
        action = { hideMenuAndInvoke(onPipCalled) }
    )

    // Follows the timeline mode. If the chosen stream or its statistic is null, the safe calls
    // make isMjpeg false and hide the resolution entry.
    val stream = when {
        stateTimeline.isArchive -> stateSettings.currentArchive
        else -> stateSettings.currentLive
    }
    // Resolution choice is only offered for MJPEG streams
    val isMjpeg = stream?.statistic?.streamType == Statistic.StreamType.MJPEG
    if (isMjpeg) {
        // This remember sits inside the MJPEG branch. If the stream stops being MJPEG, the state
        // leaves composition, and the dialog starts closed when the branch returns.
        val isSettingDialogOpen = remember {
            mutableStateOf(false)
        }
        // Unlike the other entries, this action opens its dialog without hiding the overflow menu.
        MenuItem(
            icon = iconz.PhotoSizeSelectLarge,
            labelTextId = R.string.quality_resolution,
            enabled = true,
            action = { openDialog(isSettingDialogOpen) },
        )
        if (isDialogOpen(isSettingDialogOpen))
            ResolutionChooserDialog(
                currentMjpegResolution = stateSettings.currentMjpegResolution,
                onChosen = { model.onResolutionChosen(it) },
                onDismiss = { closeDialog(isSettingDialogOpen) },
            )
    }
    MenuItem(
        icon = iconz.Settings,
        labelTextId = R.string.settings,
        enabled = true,
        action = {
            hideMenuAndOpenDialog(showSettingsDialog)
        }
    )
}

private fun OverflowMenuScope.hideMenuAndOpenPlayMethodChooser(open: MutableState<Boolean>) {
    hideMenuAndInvoke { openDialog(open) }
}

private fun OverflowMenuScope.hideMenuAndOpenDialog(dialogOpen: MutableState<Boolean>) {
    hideMenuAndInvoke { openDialog(dialogOpen) }
}

/**
 * The menu is hidden first, and only then does the callback run.
 */
private fun OverflowMenuScope.hideMenuAndInvoke(onInvoke: () -> Unit) {
    hideOverflowMenu()
    onInvoke()
}

internal fun copyVideoUrl(
    clipboardManager: ClipboardManager,
    stateCamera: CameraViewState,
    context: Context
) {
    // Replaces the clipboard contents with the plain, unstyled URL, then shows a short toast.
    clipboardManager.setText(AnnotatedString(stateCamera.urlToShare))
    Toast.makeText(
        context,
        context.getString(R.string.video_url_copied),
        Toast.LENGTH_SHORT
    )
        .show()
}

internal fun copyDeepLink(
    clipboardManager: ClipboardManager,
    stateCamera: CameraViewState,
    context: Context
) {

    // Shows the video_url_copied string, the same message copyVideoUrl uses.
    clipboardManager.setText(AnnotatedString(stateCamera.deepLink))
    Toast.makeText(
        context,
        context.getString(R.string.video_url_copied),
        Toast.LENGTH_SHORT
    )
        .show()
}

internal fun openDialog(open: MutableState<Boolean>) {
    setDialogOpen(open, true)
}

internal fun closeDialog(open: MutableState<Boolean>) {
    setDialogOpen(open, false)
}

/**
 * Every open and close helper writes through here. Writing the state triggers recomposition of
 * whatever read the flag.
 */
internal fun setDialogOpen(open: MutableState<Boolean>, value: Boolean) {
    open.value = value
}

/**
 * Reading value during composition subscribes the caller, so the resolution dialog in
 * ToolbarActionsMenu appears and disappears as the flag changes.
 */
internal fun isDialogOpen(open: MutableState<Boolean>): Boolean = open.value
