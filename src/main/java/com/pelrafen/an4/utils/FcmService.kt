/*
 * Turns each Firebase push into a PushEvent and publishes it to in-process collectors through a
 * shared flow. Unless the push is a test, it also posts a notification whose tap launches the app
 * with the camera, server and time as extras. The companion object holds the flow and the
 * notification helpers, so they can be used without a service instance.
 */
package com.pelrafen.an4.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pelrafen.an4.App
import com.pelrafen.an4.R
import com.pelrafen.api.util.Constants
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.model.push.PushEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import timber.log.Timber

/**
 * Receives the servers' pushes (Firebase Cloud Messaging): each message's data (id, eventType,
 * serverId, subscribed, cameraId, time) becomes a PushEvent on eventsFlow, and all but test pushes are shown as a
 * notification that opens the camera. A new token is kept in prefs.pushToken for the subscriptions.
 */
class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        App.component.prefs().pushToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // The time may arrive as epoch millis or as a date string; both forms are tried below.
        val time = data[Constants.Push.time].orEmpty()
        // Missing or malformed fields fall back to defaults: id 0, server −1, and empty type and
        // camera. subscribed is true only for the exact string "true". The time is read as a
        // number first, then parsed with AxxonNextDateTime, and becomes 0 if both fail.
        val event = PushEvent(data["id"]?.toIntOrNull() ?: 0, data["eventType"].orEmpty(),
            data["serverId"]?.toLongOrNull() ?: -1, data["subscribed"] == "true", data[Constants.Push.cameraId].orEmpty(),
            time.toLongOrNull() ?: runCatching { AxxonNextDateTime(time).dateUtc }.getOrDefault(0L))
        Timber.i("push received: ${event.eventType}, server ${event.serverLongId}")
        // tryEmit never suspends. With 64 buffer slots, an event is lost only when collectors fall
        // that far behind, and with no collector it is not kept at all.
        events.tryEmit(event)
        // The event id is also the notification id, so a later push with the same id replaces the
        // earlier notification.
        if (!event.isTest()) showNotification(this, event.id, buildNotification(this, event))
    }

    companion object {
        /**
         * The channel id must match the channel created in showNotification.
         */
        const val CHANNEL_STR_ID = "events"
        const val GROUP_STR_ID = "events"

        /**
         * The flow has no replay, so only collectors active when an event is emitted receive it.
         */
        private val events = MutableSharedFlow<PushEvent>(extraBufferCapacity = 64)
        val eventsFlow: Flow<PushEvent> = events

        /**
         * The event id also serves as the PendingIntent request code. FLAG_UPDATE_CURRENT makes a
         * later push with the same id update the extras of the existing intent.
         */
        fun buildNotification(context: Context, event: PushEvent): Notification =
            NotificationCompat.Builder(context, CHANNEL_STR_ID)
                .setSmallIcon(R.drawable.splash)
                .setGroup(GROUP_STR_ID)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.an4_name))
                .setContentText(if (event.isTest()) context.getString(R.string.test_push_received) else event.eventType)
                .setContentIntent(PendingIntent.getActivity(context, event.id, cameraIntent(context, event),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .build()

        /** The app's start with the extras MainActivity opens a camera by. */
        private fun cameraIntent(context: Context, event: PushEvent) =
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
                .putExtra("cameraId", event.cameraId)
                .putExtra("serverId", event.serverLongId)
                .putExtra("timestamp", event.timestamp)

        /**
         * Notification channels exist only from API 26. Creating an existing channel again leaves
         * it in place and only updates its name.
         */
        fun showNotification(context: Context, id: Int, notification: Notification) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_STR_ID, context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
            // Posting with an id that is already shown replaces that notification.
            manager.notify(id, notification)
        }
    }
}
