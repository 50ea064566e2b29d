/*
 * Turns incoming intents into a navigation start target and hosts the Compose UI that shows it.
 * Both onCreate and onNewIntent pass the intent to parseGotoIntent, which sends view links to
 * parseGotoIntentLink and shared images to parseInputImage, and otherwise reads camera extras. Any
 * non-null target is posted to startScreenLiveData, which MainView observes. View intents that
 * have no categories and no extras are also posted unparsed to intentUriLiveData, and the theme
 * follows an index that the theme holder's flow keeps current.
 */
package com.pelrafen.an4.ui.main

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Base64

import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.MutableLiveData

import com.pelrafen.an4.App
import com.pelrafen.an4.ui.utils.NavTarget
import com.pelrafen.an4.ui.utils.theme.AxxonTheme
import com.pelrafen.an4.utils.players.Player
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.axxonnext.AxxonNextDateTime
import com.pelrafen.utils.BitmapUtils

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import timber.log.Timber

class MainActivity : BaseActivity() {

    // intent data uri events for deep link
    private val intentUriLiveData = MutableLiveData<Uri>()

    // start screen events
    internal val startScreenLiveData = MutableLiveData<NavTarget>()

    /**
     * Action is checked in a fixed order: ACTION_VIEW first, then ACTION_SEND with an image MIME
     * type, then plain extras. A VIEW intent never falls through to the extras, even when its link
     * fails to parse.
     */
    private fun parseGotoIntent(intent: Intent): NavTarget? {
        if (intent.action == Intent.ACTION_VIEW) {
            return parseGotoIntentLink(intent.data)
        }

        if (intent.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) {
            return parseInputImage(intent)
        }

        val cameraId = intent.extras?.getString("cameraId") ?: ""
        // serverId may arrive as a Long or a numeric String. Any other type, or a non-numeric
        // string such as "abc", becomes -1, which makes the method return null.
        val serverId: Long =
            when (val v = intent.extras?.get("serverId")) {
                is Long -> v
                is String -> v.toLongOrNull() ?: -1L
                else -> -1L
            }
        // A missing timestamp defaults to 0L, a String is converted through
        // AxxonNextDateTime.dateUtc, and any other type also gives 0.
        val timestamp: Long =
            when (val v = intent.extras?.get("timestamp") ?: 0L) {
                is Long -> v
                is String -> AxxonNextDateTime(v).dateUtc
                else -> 0L
            }

        // Example: cameraId "cam1", serverId 5 and no timestamp give a Camera target at time 0 in
        // Live state. Any nonzero timestamp selects Stopped instead.
        return if (cameraId.isNotEmpty() && serverId != -1L) {
            NavTarget.Camera(
                cameraId = StringUtils.trimHosts(cameraId),
                targetTime = timestamp,
                targetState = if (timestamp == 0L) Player.State.Live else Player.State.Stopped,
                serverId = serverId
            )
        } else {
            null
        }
    }

    /**
     * Returns null when the uri is null, the scheme differs, no stored server matches, or
     * "archive" is not directly followed by "media" in the path.
     */
    private fun parseGotoIntentLink(uri: Uri?): NavTarget? {
        // pelrafen://<user>:<password>@<host>:<port>
        // /<server path>/archive/media/<object id>/<timestamp>
        // ?archive=<archive id>&state=<player state>

        if (uri == null) {
            return null
        }

        if (uri.scheme != "pelrafen") {
            Timber.e("parse goto link: uri scheme error: ${uri.scheme}")
            return null
        }

        // path is used only in the log message when no connection is found.
        val path = uri.path?.substringBefore("archive/media/")
        // Swapping the custom scheme for http lets OkHttp parse the user, host and path of the
        // link.
        val httpUrl = uri.toString()
            .replaceFirst("pelrafen://", "http://")
            .toHttpUrlOrNull()

        // find connection
        val connection = runBlocking(Dispatchers.IO) {
            App.component.db().servers().get()
        }.firstOrNull {
            val url = it.url.toHttpUrlOrNull()
            // A stored server matches on host, on the path before "archive/media/" and on username
            // only (stored apart from its url); password and port are not compared, and the first match wins.
            url?.host == httpUrl?.host &&
                    url?.encodedPath == httpUrl?.encodedPath?.substringBefore("archive/media/") &&
                    it.username == httpUrl?.username
        }

        if (connection === null) {
            val userInfo = uri.userInfo
            val host = uri.host
            val port = uri.port
            Timber.e("connection not found: ${userInfo}@${host}:${path}${port}")
            return null
        }

        // parse path segments
        val startIndex = uri.pathSegments.indexOf("archive")
        val topLimitSegmentIndex = uri.pathSegments.indexOf("media")
        // indexOf returns the first occurrence, or -1 when the segment is absent. For segments
        // [srv, archive, media, a, b, c, ts], the indexes are 1 and 2, so the check passes. When
        // both are missing, -1 minus -1 gives 0 and the link is rejected.
        if (topLimitSegmentIndex - startIndex != 1) {
            Timber.e("parse goto link: uri format error")
            return null
        }

        // Up to three segments after "media" are joined into the object id. The example above
        // gives "a/b/c", and fewer segments give a shorter id.
        val objectId = uri.pathSegments
            .filterIndexed { index, _ ->
                index >= topLimitSegmentIndex + 1 &&
                        index <= topLimitSegmentIndex + 3
            }.joinToString("/")

        // The fourth segment after "media" is the timestamp. When it is absent, the value is null
        // and the target time becomes 0.
        val timestamp = uri.pathSegments.getOrNull(topLimitSegmentIndex + 4)?.let {
            AxxonNextDateTime(it).dateUtc
        }

        val archiveId = uri.getQueryParameter("archive") ?: ""
        val playerState = uri.getQueryParameter("state") ?: ""
        // The state query is matched case-insensitively against the enum names. An empty or
        // unknown value gives -1.
        val playerStateIndex = Player.State.entries
            .map { it.name.lowercase() }
            .indexOf(playerState.lowercase())

        val target = NavTarget.Camera(
            cameraId = objectId,
            storageId = archiveId,
            targetTime = timestamp ?: 0,
            targetState = if (playerStateIndex in 0..Player.State.entries.lastIndex) {
                Player.State.entries[playerStateIndex]
            } else if ((timestamp ?: 0L) == 0L) {
                Player.State.Live
            } else {
                Player.State.Stopped
            },
            serverId = connection.id
        )

        Timber.d("parsed goto link: $target")
        return target
    }

    /**
     * The shared image comes from EXTRA_STREAM. Anything that is not a Uri returns null, as does
     * any decode failure, which is logged.
     */
    private fun parseInputImage(intent: Intent): NavTarget? {
        val imageUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            ?: return null

        val bitmap: Bitmap

        // Below API 28, the MediaStore loader is used. From 28 on, ImageDecoder is used.
        if (Build.VERSION.SDK_INT < 28) {
            bitmap = try {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
            } catch (e: Exception) {
                Timber.e(e, "error to handle image uri")
                return null
            }
        } else {
            bitmap = try {
                val source = ImageDecoder.createSource(this.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } catch (e: Exception) {
                Timber.e(e, "error to handle image uri")
                return null
            }
        }

        // resize bitmap
        val bitmapResized = BitmapUtils.resized(bitmap, 720)

        // The resized bitmap is JPEG-encoded at quality 90. Both bitmaps are recycled only after
        // their bytes have been copied out.
        val baos = ByteArrayOutputStream()
        bitmapResized.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val byteArray = baos.toByteArray()
        bitmap.recycle()
        bitmapResized.recycle()

        // NO_WRAP gives a single-line Base64 string for the face target.
        val base64image = Base64.encodeToString(byteArray, Base64.NO_WRAP)
        return NavTarget.Face(targetFaceImageBase64 = base64image)
    }

    /**
     * Debug aid that logs every extra's key, runtime type and value.
     */
    private fun printBundleExtras(bundle: Bundle?) {
        if (bundle == null) return
        val indent = "\t"
        Timber.d("${indent}extras size: %d", bundle.keySet().size)
        for ((index, key) in bundle.keySet().withIndex()) {
            val v = bundle[key]
            Timber.d("${indent}Extra $index, name=$key, type=${v?.javaClass?.simpleName}\n$indent$indent$v")
        }
    }

    /**
     * The intent is parsed before setContent, so startScreenLiveData already holds any target when
     * the first composition observes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = App.component.prefs()

        // parse intent
        // this data exists from externals
        intent.let { intent ->
            val startScreen = parseGotoIntent(intent)
            if (startScreen !== null) {
                startScreenLiveData.value = startScreen
            }

            val action = intent.action
            val data = intent.data

            val startTarget = startScreenLiveData.value
            Timber.i("onCreate, intent action=$action, data=$data, startScreen = $startTarget")

            printBundleExtras(intent.extras)

            setContent {
                // Starts from the launching intent's data. Later view intents replace it through
                // onNewIntent.
                val uri by intentUriLiveData.observeAsState(initial = this@MainActivity.intent.data)
                val themeIndex = remember { mutableIntStateOf(prefs.themeIndex) }

                // The constant key starts the collector once. launchIn ties it to the effect's
                // scope, so it is cancelled when the composition leaves.
                LaunchedEffect("theme") {
                    App.component.themeHolder()
                        .flow
                        .onEach { themeIndex.intValue = it }
                        .launchIn(this)
                }

                // Index 1 forces light, 2 forces dark, and any other value follows the system
                // setting.
                val useDarkTheme: Boolean =
                    when (themeIndex.intValue) {
                        1 -> false
                        2 -> true
                        else -> isSystemInDarkTheme()
                    }

                AxxonTheme(useDarkTheme = useDarkTheme) {
                    MainView(
                        serverId = prefs.serverId,
                        cloudAccountId = prefs.cloudAccountId,
                        startScreen = startScreenLiveData.observeAsState().value,
                        uri = uri
                    )

                    CrashDialog(intent = this@MainActivity.intent)
                }
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.i("onNewIntent, intent action=${intent.action}")

        // Only view intents with no categories and null or empty extras are forwarded as a raw
        // uri.
        if (intent.action == Intent.ACTION_VIEW) {
            if (intent.categories.isNullOrEmpty()) {
                if (intent.extras?.isEmpty ?: true) {
                    intentUriLiveData.value = intent.data
                }
            }
        }

        // this data exists from external
        val startScreen = parseGotoIntent(intent)
        if (startScreen !== null) {
            startScreenLiveData.value = startScreen
        }
    }
}
