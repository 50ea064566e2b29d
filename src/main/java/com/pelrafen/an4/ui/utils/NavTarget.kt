/*
 * Describes each screen the app can show as a NavTarget object that carries a route string, a
 * label and icon, and the arguments that screen needs. Data subclasses compare by their arguments
 * and plain subclasses by identity, so two Multicam() instances are never equal while two
 * Login(false) are. Each target has its own access flag. serverId comes either from the target
 * itself or from the preferences at the moment it is read.
 */
package com.pelrafen.an4.ui.utils

import androidx.annotation.StringRes
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.Bookmarks
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.DirectionsCar
import androidx.compose.material.icons.rounded.DirectionsRun
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.model.cloud.dashboards.Widget

/**
 * A screen on App.backstack: route is the key of its screen type, name and icon its menu label and
 * icon. A target without access shows DeniedAccess. serverId is the current server unless the
 * target carries its own.
 */
abstract class NavTarget(val route: String, @StringRes val name: Int, val icon: ImageVector? = null) {
    var access = true
    /**
     * This is a getter, not a stored value: it reads the current server on every access, so a
     * target without its own serverId follows a server switch made after it was created.
     */
    open val serverId: Long get() = App.component.prefs().serverId

    /**
     * Only plain subclasses print their route. Data subclasses generate their own toString, such
     * as Login(canGoBack=false), because this override is not final.
     */
    override fun toString() = route

    data class Login(val canGoBack: Boolean = false) : NavTarget("login", R.string.login, iconz.Login)
    data class Profile(val reinit: Boolean = false) : NavTarget("profile", R.string.profile, iconz.AccountCircle)
    class Multicam : NavTarget("multicam", R.string.cameras, iconz.GridView)
    /**
     * serverId has no default here, so every camera target pins the server it was built for,
     * unlike targets that use the base getter.
     */
    data class Camera(
        val cameraId: String,
        val storageId: String = "",
        val targetTime: Long = 0,
        val targetState: Player.State = Player.State.Live,
        override val serverId: Long,
    ) : NavTarget("camera", R.string.nav_camera, iconz.Videocam)
    /**
     * The default serverId is evaluated once at construction, so an Events target keeps the server
     * that was current when it was made, unlike the base getter read on each access.
     */
    data class Events(override val serverId: Long = App.component.prefs().serverId, val cameraId: String = "") :
        NavTarget("events", R.string.events, iconz.Notifications)
    class Alerts : NavTarget("alerts", R.string.alerts, iconz.NotificationImportant)
    data class Map(val cameraId: String = "") : NavTarget("map", R.string.map, iconz.Map)
    data class Plan(val cameraId: String = "") : NavTarget("plan", R.string.nav_plan, iconz.Layers)
    /**
     * The face image travels as a Base64 string inside the data class, so it takes part in equals,
     * hashCode and toString.
     */
    data class Face(val targetCameraId: String = "", val targetFaceImageBase64: String = "") :
        NavTarget("face", R.string.nav_face, iconz.Face)
    data class Auto(val targetCameraId: String = "", val targetPlate: String = "") :
        NavTarget("auto", R.string.nav_auto, iconz.DirectionsCar)
    data class Vmda(val targetCameraId: String = "") : NavTarget("vmda", R.string.nav_vmda, iconz.DirectionsRun)
    /**
     * The only target here without an icon, so its icon is null.
     */
    class Dummy : NavTarget("dummy", R.string.empty)
    class Audit : NavTarget("audit", R.string.nav_audit, iconz.History)
    class Dashboards : NavTarget("dashboards", R.string.nav_dashboards, iconz.Dashboard)
    /**
     * Dashboard, DashboardWidget and DashboardDialog share the dashboards label and icon but keep
     * distinct routes, so each maps to its own screen type.
     */
    data class Dashboard(val dashboardId: String) : NavTarget("dashboard", R.string.nav_dashboards, iconz.Dashboard)
    data class DashboardWidget(val widget: Widget) : NavTarget("dashboard_widget", R.string.nav_dashboards, iconz.Dashboard)
    data class DashboardDialog(val title: String, val widgets: List<Widget>) :
        NavTarget("dashboard_dialog", R.string.nav_dashboards, iconz.Dashboard)
    class Actions : NavTarget("actions", R.string.nav_actions, iconz.PlayCircle)
    class Arming : NavTarget("arming", R.string.nav_arming, iconz.Security)
    class Persons : NavTarget("persons", R.string.nav_persons, iconz.People)
    class Statistics : NavTarget("statistics", R.string.nav_statistics, iconz.BarChart)
    class Bookmarks : NavTarget("bookmarks", R.string.nav_bookmarks, iconz.Bookmarks)
    class BarcodeScanner : NavTarget("barcode_scanner", R.string.nav_barcode_scanner, iconz.QrCodeScanner)
    class Scaner : NavTarget("scaner", R.string.nav_scaner, iconz.DocumentScanner)
    class Debug : NavTarget("debug", R.string.debug, iconz.BugReport)
    class NotificationsPush : NavTarget("notifications_push", R.string.push_notifications, iconz.NotificationsActive)
    class NotificationsLocal : NavTarget("notifications_local", R.string.nav_notifications_local, iconz.Notifications)
    data class ServerInformation(override val serverId: Long) : NavTarget("server_information", R.string.nav_server_information, iconz.Info)
    data class HostsInformation(override val serverId: Long) : NavTarget("hosts_information", R.string.nav_hosts_information, iconz.Dns)
    /**
     * The default equals SettingsRoot's route, so renaming that route means changing this default
     * too.
     */
    data class SettingsScreen(val startDestination: String = "settings_root") :
        NavTarget("settings", R.string.settings, iconz.Settings)

    /**
     * Wherever these targets are passed to RootPrefItem, it navigates to target.route and labels
     * the row with name and icon, so their routes must stay distinct from one another.
     */
    class SettingsRoot : NavTarget("settings_root", R.string.settings, iconz.Settings)
    class SettingsUI : NavTarget("settings_ui", R.string.nav_settings_ui, iconz.Settings)
    class SettingsVideo : NavTarget("settings_video", R.string.nav_settings_video, iconz.Settings)
    class SettingsConnection : NavTarget("settings_connection", R.string.nav_settings_connection, iconz.Settings)
    class SettingsMaps : NavTarget("settings_maps", R.string.nav_settings_maps, iconz.Settings)
    class SettingsNotifications : NavTarget("settings_notifications", R.string.notifications, iconz.Settings)
    class SettingsPrivacy : NavTarget("settings_privacy", R.string.privacy, iconz.Settings)
    class SettingsDebug : NavTarget("settings_debug", R.string.debug, iconz.Settings)
    class SettingsHelp : NavTarget("settings_help", R.string.nav_settings_help, iconz.Settings)
}
