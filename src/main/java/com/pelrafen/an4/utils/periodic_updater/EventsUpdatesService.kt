/*
 * A foreground service. Each start posts the running notification, cancels any previous watch and
 * launches a new one on the IO scope. The watch takes the current server's client, builds an
 * updater from the prefs, and turns each event into a notification through FcmService. start and
 * stop keep prefs.eventsUpdatesServiceStarted in step with the service, and BootReceiver reads
 * that flag to bring the service back after a reboot.
 */
package com.pelrafen.an4.utils.periodic_updater

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.an4.utils.FcmService
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.api.common.Client
import com.pelrafen.model.AlarmEvent
import com.pelrafen.model.push.PushEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local notifications: while prefs.eventsUpdatesServiceStarted, watches the current server's events with the
 * updater prefs.eventsUpdatesMethod names (HTTP polls every period, or the events websocket), filtered by the
 * sources and types in the prefs, and posts a notification for each new event that opens its camera.
 */
class EventsUpdatesService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    @OptIn(ExperimentalCoroutinesApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26 and later a channel must exist before a notification can use it. Creating
            // the same channel on each start does no harm.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.nav_notifications_local), NotificationManager.IMPORTANCE_LOW))
        }
        val running = NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.splash).setOngoing(true)
            .setContentTitle(getString(R.string.nav_notifications_local)).setContentText(getString(R.string.events_updates_running)).build()
        // Runs before any prefs or network work, so the foreground notification appears promptly
        // after startForegroundService.
        ServiceCompat.startForeground(this, RUNNING_ID, running,
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        val prefs = App.component.prefs()
        // A repeated start replaces the watch, so starting the service again applies changed
        // prefs.
        job?.cancel()
        job = App.component.clientProvider.last
            .flatMapLatest { client -> updater(client, prefs).updates() }
            .onEach { notify(this, it, prefs.serverId) }
            .catch { Timber.w(it, "local notifications") }
            .launchIn(scope)
        // After the process is killed, the system may restart the service with a null intent.
        // onStartCommand never reads the intent.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Starts the service again after a reboot when the settings ask it. */
    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val prefs = App.component.prefs()
            // The boot option alone is not enough: the service must also have been started when
            // the device went down.
            if (intent.action == Intent.ACTION_BOOT_COMPLETED && prefs.eventsUpdatesServiceStarted && prefs.eventsUpdatesStartOnBoot) start(context)
        }
    }

    companion object {
        private const val CHANNEL = "local_events"
        private const val RUNNING_ID = 0x10ca1
        /**
         * Event notification ids count up from one above the running notification's id, so an
         * event never replaces it. The counter resets with the process.
         */
        private val ids = AtomicInteger(RUNNING_ID + 1)

        /** The periods that prefs.eventsUpdatesPeriodIndex chooses from, in seconds. */
        val periods = listOf(5, 10, 30, 60, 300)

        fun start(context: Context) {
            App.component.prefs().eventsUpdatesServiceStarted = true
            ContextCompat.startForegroundService(context, Intent(context, EventsUpdatesService::class.java))
        }

        fun stop(context: Context) {
            App.component.prefs().eventsUpdatesServiceStarted = false
            context.stopService(Intent(context, EventsUpdatesService::class.java))
        }

        fun updater(client: Client, prefs: Prefs): EventsReceiver<AlarmEvent> =
            (if (prefs.eventsUpdatesMethod == EventsReceiver.Method.WS.name) EventsUpdaterWS(client) else EventsUpdaterHttp(client)).apply {
                // An index out of range falls back to the first period, 5 s. Example: index 3
                // gives 60000 ms.
                periodMs = periods.getOrElse(prefs.eventsUpdatesPeriodIndex) { periods.first() } * 1000L
                // Blank items are dropped. Example: "a,,b," gives {a, b}.
                filterBySources = prefs.eventsUpdatesFilterSources.split(',').filter { it.isNotBlank() }.toSet()
                // Example: " door , motion," gives {door, motion}.
                filterByTypes = prefs.eventsUpdatesFilterTypes.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            }

        private fun notify(context: Context, event: AlarmEvent, serverId: Long) {
            // The title falls back to ids when names are empty. Example: entityId cam1 and type
            // motion with no names give "cam1: motion".
            val push = PushEvent(ids.getAndIncrement(), "${event.entityName.ifEmpty { event.entityId }}: ${event.typeName.ifEmpty { event.type }}",
                serverId, cameraId = event.entityId, timestamp = event.dateUtc)
            // Each event gets a new id, so events stack as separate notifications.
            FcmService.showNotification(context, push.id, FcmService.buildNotification(context, push))
        }
    }
}
