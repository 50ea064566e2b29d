/*
 * Wires the app's objects by hand. Shared services are lazy properties, made on first access and
 * reused for the component's life, while each model function builds a new screen model from those
 * shared services. The lazies form a chain of dependencies: touching imageLoader first, for
 * example, creates clientProvider, db, prefs, analytics, bitmapCache and features along the way.
 * Kotlin's lazy is synchronized by default, so concurrent first reads still make one instance.
 */
package com.pelrafen.an4

import android.app.Application
import android.content.Context
import com.pelrafen.an4.db.DBTokenStorageCloud
import com.pelrafen.an4.ui.actions.ActionsModel
import com.pelrafen.an4.ui.actions.ObjectActionsModel
import com.pelrafen.an4.ui.arm_status.ArmingModel
import com.pelrafen.an4.ui.audit.AuditModel
import com.pelrafen.an4.ui.barcode.BarcodeModel
import com.pelrafen.an4.db.RoomDB
import com.pelrafen.an4.ui.login.LoginModel
import com.pelrafen.an4.ui.debug.DebugModel
import com.pelrafen.an4.ui.pushes.NotificationsModel
import com.pelrafen.an4.ui.server.ServerInfoModel
import com.pelrafen.an4.ui.camera.CameraModel
import com.pelrafen.an4.ui.cameraEvents.CameraEventsModel
import com.pelrafen.an4.ui.ptz.PtzModel
import com.pelrafen.an4.ui.alerts.AlertsModel
import com.pelrafen.an4.ui.detectors.DetectorsModel
import com.pelrafen.an4.ui.event.EventItemModel
import com.pelrafen.an4.ui.multicam.MulticamModel
import com.pelrafen.an4.utils.BadgesCounter
import com.pelrafen.an4.utils.GoogleServicesChecker
import com.pelrafen.an4.utils.NSDmanager
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.ThemeHolder
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.an4.utils.cache.BitmapCache
import com.pelrafen.an4.utils.cache.VideoCache
import com.pelrafen.an4.utils.network.ImageLoader
import com.pelrafen.an4.utils.players.PlaybackManager
import com.pelrafen.an4.utils.network.ClientProvider
import com.pelrafen.an4.utils.network.Connectivity
import com.pelrafen.an4.utils.network.ProbingClientBuilder
import com.pelrafen.api.axxonnext.AxxonNextClient
import com.pelrafen.api.cloud.AxxonCloudClient
import com.pelrafen.api.cloud.IAxxonCloudClient
import com.pelrafen.api.common.IClientBuilder
import com.pelrafen.api.intellect.IntellectClient
import com.pelrafen.api.util.ApiServiceFactory
import com.pelrafen.model.ServerKind
import com.pelrafen.utils.Analytics
import java.io.File

/** Makes the app's shared objects once, on first use, and the screens' models on each call. */
class AppComponent(private val app: Application) {
    private val analytics by lazy { Analytics() }
    /**
     * The file name is packageName plus _preferences. Analytics is switched on or off from the
     * stored choice the moment prefs is first built, so any path that touches prefs first applies
     * it.
     */
    private val prefs by lazy {
        Prefs(app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE), analytics)
            .also { analytics.setEnabled(it.isAnalyticsEnabled) }
    }
    private val db by lazy { RoomDB(app) }
    private val themeHolder by lazy { ThemeHolder(prefs) }
    private val googleServicesChecker by lazy { GoogleServicesChecker(app) }
    /**
     * Features reads from the database, from prefs and from its own features preferences file.
     */
    val features by lazy { Features(db, prefs, app.getSharedPreferences("features", Context.MODE_PRIVATE)) }
    val connectivity by lazy { Connectivity(app) }
    val badgesCounter by lazy { BadgesCounter() }
    /**
     * showCamerasId is read once, when clientBuilder is first built, and later changes to it don't
     * reach this builder.
     */
    val clientBuilder: IClientBuilder by lazy { ProbingClientBuilder(AxxonNextClient.Builder(), IntellectClient.Builder(prefs.showCamerasId)) }
    /**
     * The map picks a client factory by server kind. Unlike clientBuilder, each lambda reads
     * prefs.showCamerasId each time a client is made. The second factory requires server.url to be
     * non-null and throws NullPointerException otherwise.
     */
    val clientProvider by lazy {
        ClientProvider(db, prefs, mapOf(
            ServerKind.AxxonNext to { server -> AxxonNextClient(server, prefs.showCamerasId) },
            ServerKind.Intellect to { server ->
                IntellectClient(server, ApiServiceFactory(server.url!!, server.basicAuthHeader), prefs.showCamerasId)
            },
        ))
    }
    /**
     * cloudUrl and cloudAccountId are read once, on first use, so this client stays bound to that
     * account. Its token storage then reads and writes that account's row.
     */
    val cloudClient: IAxxonCloudClient by lazy {
        AxxonCloudClient(prefs.cloudUrl, DBTokenStorageCloud(db.accounts(), prefs.cloudAccountId))
    }
    val bitmapCache by lazy { BitmapCache() }
    /**
     * Video files are kept under the video folder of the app's cache directory.
     */
    val videoCache by lazy { VideoCache(File(app.cacheDir, "video")) }
    /**
     * The limit is passed as a lambda, so PlaybackManager gets the current multicamLiveLimitCount
     * on each call rather than a value fixed at creation.
     */
    val playbackManager by lazy { PlaybackManager { prefs.multicamLiveLimitCount } }
    val imageLoader by lazy { ImageLoader(clientProvider, bitmapCache, features) }
    val nsdManager by lazy { NSDmanager(app) }

    /**
     * These getters return the shared instances. Each model function below builds a fresh model
     * per call, so the caller's screenModel or viewModel decides how long that model lives.
     */
    fun prefs() = prefs
    fun eventItemModel() = EventItemModel(cloudClient, clientProvider, imageLoader, app.contentResolver, videoCache, prefs, features, analytics)
    fun alertsModel() = AlertsModel(clientProvider, prefs, analytics, badgesCounter)
    fun detectorsModel() = DetectorsModel(clientProvider, prefs, analytics, features, badgesCounter)
    fun db() = db
    fun analytics() = analytics
    fun themeHolder() = themeHolder
    fun googleServicesChecker() = googleServicesChecker
    fun actionsModel() = ActionsModel()
    fun objectActionsModel() = ObjectActionsModel()
    fun armingModel() = ArmingModel()
    fun barcodeModel() = BarcodeModel()
    fun loginViewModel() = LoginModel(cloudClient, clientBuilder, features, db, prefs, analytics, nsdManager, googleServicesChecker)
    fun debugModel() = DebugModel(clientProvider, bitmapCache)
    fun serverInfoModel() = ServerInfoModel(clientProvider)
    fun notificationsModel() = NotificationsModel(clientProvider, prefs)
    fun cameraViewModel() =
        CameraModel(cloudClient, clientProvider, prefs, bitmapCache, features, connectivity, playbackManager, analytics)
    fun cameraEventsModel() = CameraEventsModel(clientProvider)
    fun ptzModel() = PtzModel(clientProvider, prefs)
    fun auditModel() = AuditModel(clientProvider, prefs, analytics)
    fun multicamViewModel() = MulticamModel(clientProvider, prefs, features, bitmapCache, analytics, playbackManager)
    fun mainModel() = com.pelrafen.an4.ui.main.MainModel(app, db, prefs, clientProvider, cloudClient, badgesCounter)
}
