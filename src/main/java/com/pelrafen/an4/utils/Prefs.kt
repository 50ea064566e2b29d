/*
 * Keeps the app's settings as Kotlin properties delegated to typed preference wrappers, each given
 * a default, over the supplied SharedPreferences. initDefaults uses reflection over every member
 * property to write the current getter value under the property's name, but only for keys the
 * store lacks. printAll walks the same property list and logs each value. rotate presents the
 * stored integer imageRotationAngleIndex as a RotationAngle.
 */
package com.pelrafen.an4.utils

import android.content.SharedPreferences

import com.pelrafen.an4.utils.players.Player
import com.pelrafen.an4.utils.video.vlc.RotationAngle
import com.pelrafen.model.ServerKind
import com.pelrafen.model.Sorting
import com.pelrafen.utils.Analytics
import com.pelrafen.utils.BooleanPreference
import com.pelrafen.utils.FloatPreference
import com.pelrafen.utils.IntPreference
import com.pelrafen.utils.LongPreference
import com.pelrafen.utils.PreferenceHolder
import com.pelrafen.utils.StringPreference
import com.pelrafen.utils.ui.theme.Size

import kotlin.reflect.full.memberProperties

import timber.log.Timber

class Prefs(
    override val preferences: SharedPreferences,
    override val analytics: Analytics
) : PreferenceHolder {

    /**
     * Keys are written one at a time, each with its own editor, so stored values are never
     * overwritten and calling this again only adds keys that are still missing.
     */
    fun initDefaults() {
        Prefs::class.memberProperties.forEach { property ->
            val key = property.name
            // Reading goes through the getter, so the value written is whatever the property
            // yields at that moment.
            val value = property.get(this)

            if (!preferences.contains(key)) {
                val editor = preferences.edit()

                // Values of other types fall through without a write: preferences, analytics and
                // rotate (a RotationAngle). The rotation still reaches storage through
                // imageRotationAngleIndex. The editor is then committed with no changes.
                when (value) {
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is String -> editor.putString(key, value)
                    is Boolean -> editor.putBoolean(key, value)
                }

                // commit writes synchronously, so each missing key is stored before the next
                // property is handled.
                editor.commit()
            }
        }
    }

    fun printAll() {
        Timber.i("Print all preferences")
        // The list also includes preferences, analytics and rotate, so their toString output is
        // logged along with the settings.
        Prefs::class.memberProperties.forEach { property ->
            Timber.v("\t${property.name}: ${property.get(this)}")
        }
    }

    var alarmEventsAppearance by IntPreference(-1)

    var themeIndex by IntPreference(0)

    var autoscrollIntervalIndex by IntPreference(0)

    var liveVideoInMulticam by BooleanPreference(false)

    var showCamerasId by BooleanPreference(true)

    var widgetUpdateIntervalIndex by IntPreference(2)

    var isFingerprintEnabled by BooleanPreference(false)

    var languageCode by StringPreference("")

    /**
     * The default is the float value of Size.H2. The tile sizes are kept as floats, in line with
     * the Dp suffix.
     */
    var multicamTileSizeDp by FloatPreference(Size.H2.value)

    var eventsTileSizeDp by FloatPreference(Size.H.value)

    var barcodeTags by StringPreference("")

    var showDisactivatedCameras by BooleanPreference(false)

    var eventSortingDirection by IntPreference(-1)

    var ptzCursorSpeed by FloatPreference(0.5f)

    var autoLoadEventVideo by BooleanPreference(false)

    var tvMode by BooleanPreference(false)

    var keyframes by BooleanPreference(false)

    var columns by IntPreference(4)

    var cropEventImages by BooleanPreference(false)

    var serverId by LongPreference(-1L)

    var cloudAccountId by LongPreference(-1L)

    var isAutoRedirectHttpToHttps by BooleanPreference(true)

    var useTokenAuthForDirectConnection by BooleanPreference(false)

    var notificationsPeriodIndex by IntPreference(0)

    var showImageInNotification by BooleanPreference(false)

    var pushToken by StringPreference("")

    var cloudUrl by StringPreference("https://cloud.example")

    var cloudUsername by StringPreference("")

    var otpRequestIndex by IntPreference(0)

    var imageResolution by IntPreference(720)

    var mapSourceIndex by IntPreference(0)

    var showVideoOnMap by BooleanPreference(true)

    /**
     * The default stores an enum ordinal, so reordering Sorting.Cameras would change which method
     * a stored number selects.
     */
    var camerasSortingMethodIndex by IntPreference(Sorting.Cameras.Id.ordinal)

    var fpsLimit by IntPreference(30)

    var isSpeakerEnabled by BooleanPreference(true)

    var batchDownloadSnapshots by BooleanPreference(false)

    var multicamLiveLimitCount by IntPreference(10)

    /**
     * 15 * 1024 * 1024 = 15,728,640.
     */
    var multicamLiveLimitBitrate by IntPreference(15 * 1024 * 1024)

    var multicamLiveLimitShowInfo by BooleanPreference(true)

    /**
     * The method is stored by enum name, not ordinal, so renaming an entry leaves a stored value
     * that no longer matches it.
     */
    var playMethodName by StringPreference(Player.Method.default.name)

    /**
     * The duration is stored as a String, so initDefaults writes it with putString.
     */
    var vlcCachingDuration by StringPreference("1000")

    var vlcDropLateFrames by BooleanPreference(false)

    var vlcSkipFrames by BooleanPreference(false)

    var vlcDirectRender by BooleanPreference(false)

    var vlcHardwareDecoding by StringPreference("any")

    var vlcCorruptedFrames by BooleanPreference(false)

    var vlcFastDecode by BooleanPreference(false)

    var vlcHurryup by BooleanPreference(false)

    var vlcLogging by BooleanPreference(true)

    var appColdLaunch by IntPreference(0)

    var appFirstLaunchTimeMs by LongPreference(0L)

    var appReviewRequested by BooleanPreference(false)

    var showFps by BooleanPreference(false)

    var isAnalyticsEnabled by BooleanPreference(true)

    var useHttpLoggingInteceptor by BooleanPreference(false)

    var logsCollectionMode by BooleanPreference(false)

    var showCrashScreen by BooleanPreference(false)

    var usePermissions by BooleanPreference(false)

    /**
     * These six settings share the eventsUpdates prefix, and the filters are held as plain
     * strings.
     */
    var eventsUpdatesPeriodIndex by IntPreference(2)
    var eventsUpdatesServiceStarted by BooleanPreference(false)
    var eventsUpdatesStartOnBoot by BooleanPreference(false)
    var eventsUpdatesFilterSources by StringPreference("")
    var eventsUpdatesFilterTypes by StringPreference("")
    var eventsUpdatesMethod by StringPreference("HTTP")

    var simThreshold by IntPreference(50)

    /**
     * This is the ordinal of a RotationAngle entry, read and written through rotate.
     */
    var imageRotationAngleIndex by IntPreference(0)

    /** The image rotation last chosen, kept as imageRotationAngleIndex. */
    var rotate: RotationAngle
        get() = RotationAngle.entries.getOrElse(imageRotationAngleIndex) { RotationAngle.ANGLE_0 }
        set(value) {
            // Only the ordinal is stored. On read, any index outside RotationAngle.entries,
            // including a negative one, falls back to ANGLE_0.
            imageRotationAngleIndex = value.ordinal
        }

    /** A direct login as it is stored by db.servers().put: license is the server's version text, time its clock. */
    data class SERVER(
        val name: String?,
        val user: String?,
        val pasw: String?,
        val license: String,
        val time: Long,
        val url: String,
        val kind: ServerKind,
    )
}
