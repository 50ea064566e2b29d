/*
 * Builds the settings pages, each a PrefsScreen of rows bound to the shared Prefs. Boolean rows
 * bind through property references. Choice and number rows read a value, show it as an index or
 * number, and write the picked one back in their lambda. Where the stored value is not itself the
 * shown index, the code converts both ways: an offset for optional enums, a parallel array for
 * resolutions, a name for the play method and a string for VLC caching.
 */
package com.pelrafen.an4.ui.settings

import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Https
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.RotateRight
import androidx.compose.material.icons.rounded.Sort
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.VideocamOff
import androidx.compose.material.icons.rounded.ViewList
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.integerArrayResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.dashboards.common.widgetUpdateIntervals
import com.pelrafen.an4.ui.detectors.Appearance
import com.pelrafen.an4.ui.detectors.SortDirection
import com.pelrafen.an4.ui.pushes.LocalNotificationsPrefs
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.ui.utils.titleResId
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.model.Sorting

/**
 * General appearance settings; each row writes Prefs as soon as the user picks.
 */
@Composable
fun PrefsUIView(navController: NavHostController) {
    // Fetched once per composition and reused by every row.
    val prefs = remember { App.component.prefs() }
    val default = stringResource(R.string.default_value)
    PrefsScreen(title = R.string.nav_settings_ui, navController = navController) {
        // themeIndex is an index into theme_names, passed straight through.
        PrefChoice(iconz.DarkMode, R.string.theme, stringArrayResource(R.array.theme_names).toList(), prefs.themeIndex) { prefs.themeIndex = it }
        // The property reference lets the row both read and write the flag.
        PrefBoolean(iconz.Tag, R.string.show_cameras_id, prefs::showCamerasId)
        PrefBoolean(iconz.VideocamOff, R.string.show_disactivated_cameras, prefs::showDisactivatedCameras)
        // The picker is bounded to 1..8 columns.
        PrefNumber(iconz.GridView, R.string.columns, prefs.columns, 1..8) { prefs.columns = it }
        PrefChoice(iconz.Sort, R.string.cameras_sorting, Sorting.Cameras.entries.map { it.name }, prefs.camerasSortingMethodIndex) {
            prefs.camerasSortingMethodIndex = it
        }
        // Index 0 is the default label, stored as -1, so the stored value is shifted by one:
        // stored 0 shows the first Appearance at 1, and picking 0 stores -1.
        PrefChoice(iconz.ViewList, R.string.events_appearance, listOf(default) + Appearance.entries.map { it.name },
            prefs.alarmEventsAppearance + 1) { prefs.alarmEventsAppearance = it - 1 }
        // Same shift as appearance: stored -1 shows the default entry.
        PrefChoice(iconz.SwapVert, R.string.events_sorting, listOf(default) + SortDirection.entries.map { it.name },
            prefs.eventSortingDirection + 1) { prefs.eventSortingDirection = it - 1 }
        PrefBoolean(iconz.Crop, R.string.crop_event_images, prefs::cropEventImages)
        // Each interval gets the seconds unit appended; the stored value is the index.
        PrefChoice(iconz.Update, R.string.widget_update_interval, widgetUpdateIntervals.map { "$it ${stringResource(R.string.time_sec)}" },
            prefs.widgetUpdateIntervalIndex) { prefs.widgetUpdateIntervalIndex = it }
        PrefChoice(iconz.RotateRight, R.string.image_rotation, RotationAngle.entries.map { "${it.degrees}°" }, prefs.imageRotationAngleIndex) {
            prefs.imageRotationAngleIndex = it
        }
    }
}

/**
 * Video settings; the VLC options sit in their own group at the end.
 */
@Composable
fun PrefsVideoView(navController: NavHostController) {
    val prefs = remember { App.component.prefs() }
    // Parallel to resolution_names: the stored value is the height, not the index.
    val heights = integerArrayResource(R.array.resolution_values)
    PrefsScreen(title = R.string.nav_settings_video, navController = navController) {
        // Stored by name: byName gives the entry whose ordinal is the shown index, and a pick
        // stores that entry's name.
        PrefChoice(iconz.PlayCircle, R.string.play_method, Player.Method.entries.map { stringResource(it.titleResId()) },
            Player.Method.byName(prefs.playMethodName).ordinal) { prefs.playMethodName = Player.Method.entries[it].name }
        // A stored height missing from the array gives -1, which is coerced to 0, so the first
        // name shows.
        PrefChoice(iconz.HighQuality, R.string.quality_resolution, stringArrayResource(R.array.resolution_names).toList(),
            heights.indexOf(prefs.imageResolution).coerceAtLeast(0)) { prefs.imageResolution = heights[it] }
        PrefNumber(iconz.Speed, R.string.fps_limit, prefs.fpsLimit, 1..30) { prefs.fpsLimit = it }
        PrefBoolean(iconz.Key, R.string.keyframes, prefs::keyframes)
        PrefBoolean(iconz.VolumeUp, R.string.speaker, prefs::isSpeakerEnabled)
        PrefBoolean(iconz.Info, R.string.show_fps, prefs::showFps)
        PrefBoolean(iconz.Videocam, R.string.live_video_in_multicam, prefs::liveVideoInMulticam)
        // Bounded to 1..64.
        PrefNumber(iconz.GridView, R.string.multicam_live_limit, prefs.multicamLiveLimitCount, 1..64) { prefs.multicamLiveLimitCount = it }
        PrefBoolean(iconz.Info, R.string.live_limit_show_info, prefs::multicamLiveLimitShowInfo)
        PrefBoolean(iconz.VideoLibrary, R.string.auto_load_event_video, prefs::autoLoadEventVideo)
        PrefBoolean(iconz.Image, R.string.download_previews, prefs::batchDownloadSnapshots)
        PrefGroup(title = R.string.vlcSettings) { PrefsVLC(prefs) }
    }
}

/** libVLC's options (RTSP and MP4 over HTTP playing). */
@Composable
fun PrefsVLC(prefs: Prefs) {
    val decoders = listOf("any", "none")
    // Stored as a string; a value that is not a number shows as 1000, and the row offers 0..5000.
    PrefNumber(iconz.Timer, R.string.vlc_caching, prefs.vlcCachingDuration.toIntOrNull() ?: 1000, 0..5000, 250) {
        prefs.vlcCachingDuration = it.toString()
    }
    // A stored value outside the list shows as "any", the first entry.
    PrefChoice(iconz.Memory, R.string.vlc_hardware_decoding, decoders, decoders.indexOf(prefs.vlcHardwareDecoding).coerceAtLeast(0)) {
        prefs.vlcHardwareDecoding = decoders[it]
    }
    PrefBoolean(iconz.Tune, R.string.vlc_drop_late_frames, prefs::vlcDropLateFrames)
    PrefBoolean(iconz.Tune, R.string.vlc_skip_frames, prefs::vlcSkipFrames)
    PrefBoolean(iconz.Tune, R.string.vlc_direct_render, prefs::vlcDirectRender)
    PrefBoolean(iconz.Tune, R.string.vlc_corrupted_frames, prefs::vlcCorruptedFrames)
    PrefBoolean(iconz.Tune, R.string.vlc_fast_decode, prefs::vlcFastDecode)
    PrefBoolean(iconz.Tune, R.string.vlc_hurry_up, prefs::vlcHurryup)
    PrefBoolean(iconz.BugReport, R.string.vlc_logging, prefs::vlcLogging)
}

/**
 * Connection settings: two switches.
 */
@Composable
fun PrefsConnectionView(navController: NavHostController) {
    val prefs = remember { App.component.prefs() }
    PrefsScreen(title = R.string.nav_settings_connection, navController = navController) {
        PrefBoolean(iconz.Https, R.string.redirect_http_to_https, prefs::isAutoRedirectHttpToHttps)
        PrefBoolean(iconz.BugReport, R.string.http_logging, prefs::useHttpLoggingInteceptor)
    }
}

@Composable
fun PrefsMapsView(navController: NavHostController) {
    val prefs = remember { App.component.prefs() }
    PrefsScreen(title = R.string.nav_settings_maps, navController = navController) {
        PrefBoolean(iconz.Map, R.string.show_video_on_map, prefs::showVideoOnMap)
    }
}

/**
 * The notification image switch plus the local notification settings in a group.
 */
@Composable
fun PrefsNotificationsView(navController: NavHostController) {
    val prefs = remember { App.component.prefs() }
    PrefsScreen(title = R.string.notifications, navController = navController) {
        PrefBoolean(iconz.Image, R.string.show_image_in_notification, prefs::showImageInNotification)
        PrefGroup(title = R.string.nav_notifications_local) { LocalNotificationsPrefs() }
    }
}

@Composable
fun PrefsHelpView(navController: NavHostController) {
    val context = LocalContext.current
    // Read once per composition; a null versionName shows as empty.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
    PrefsScreen(title = R.string.nav_settings_help, navController = navController) {
        // The version row only shows information and does nothing on tap.
        PrefAction(iconz.Info, stringResource(R.string.app_name), version) {}
    }
}
