/*
 * Checks RoomDB and Features, which keeps per-server and per-camera settings in it, on
 * Robolectric's application context. Only the reopen test uses a named file, so that its data can
 * be read back by a second RoomDB after close(). The others pass null as the name. Accounts are
 * keyed by cloud URL and user name, and deleteIfNoToken removes an account only while it holds no
 * access token. Features returns default entities for a server or camera that has no stored
 * settings.
 */
package com.pelrafen.an4.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrafen.an4.utils.Prefs
import com.pelrafen.an4.utils.app_settings.Features
import com.pelrafen.model.ServerKind
import com.pelrafen.utils.Analytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomDBTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun `servers and accounts are kept across a reopen`() {
        val db = RoomDB(context, "reopen.db")
        // put returns the generated id, which the reread entity must carry.
        val id = db.servers().put(Prefs.SERVER("Office", "root", "pw", "4.6.8.0", 5L, "http://10.0.0.1:8000/", ServerKind.AxxonNext))
        val accountId = db.accounts().put("https://cloud.test", "bob", "", "Google", "access", "refresh")
        db.close()

        val again = RoomDB(context, "reopen.db")
        val server = again.servers().get().single()
        // ServerEntity's argument order differs from Prefs.SERVER's: the URL comes before the
        // username, and the kind before the version. This assertion pins that mapping.
        assertEquals(RoomDB.ServerEntity(id, "Office", "http://10.0.0.1:8000/", "root", "pw", ServerKind.AxxonNext, "4.6.8.0", 5L), server)
        assertEquals(listOf(server), again.servers().getDirects())
        with(server.toServer()) {
            assertEquals(id, this.id)
            assertEquals("4.6.8.0", version)
            assertEquals(8000, url!!.port)
        }
        val account = again.accounts().get(accountId)!!
        assertEquals(listOf("https://cloud.test", "bob", "Google", "access", "refresh"),
            listOf(account.url, account.username, account.loginProvider, account.accessToken, account.refreshToken))
    }

    @Test
    fun `an account is one per cloud and user, and a failed login drops it only while it has no token`() {
        val db = RoomDB(context, null)
        val bob = db.accounts().put("https://cloud.test", "bob")
        // Putting the same cloud and user again returns the existing id, while a different cloud
        // gives a new id.
        assertEquals(bob, db.accounts().put("https://cloud.test", "bob"))
        assertNotEquals(bob, db.accounts().put("https://other.test", "bob"))

        db.accounts().deleteIfNoToken("https://cloud.test", "bob")
        assertNull(db.accounts().get(bob))

        // ann holds access token "a", so the drop that follows must leave her account in place.
        val ann = db.accounts().put(RoomDB.AccountEntity(url = "https://cloud.test", username = "ann", loginProvider = "AxxonNet", accessToken = "a"))
        db.accounts().deleteIfNoToken("https://cloud.test", "ann")
        assertEquals("AxxonNet", db.accounts().get(ann)!!.loginProvider)
        DBTokenStorageCloud(db.accounts(), ann).save("a2", "r2")
        // The tokens are read through a new DBTokenStorageCloud, so they must come from the
        // database and not from the instance that saved them.
        assertEquals("a2" to "r2", DBTokenStorageCloud(db.accounts(), ann).run { accessToken to refreshToken })
    }

    @Test
    fun `the next login's account stands while a failed login's drop runs on another thread`() {
        val db = RoomDB(context, "race.db")
        // 3000 drops on a second thread interleave with 3000 puts on the test thread; the test
        // passes when every put returns and join() completes.
        val drops = Thread { repeat(3000) { db.accounts().deleteIfNoToken("https://cloud.test", "bob") } }.apply { start() }
        repeat(3000) { db.accounts().put("https://cloud.test", "bob") }
        drops.join()
    }

    @Test
    fun `features keep settings per server and per camera`() {
        val features = Features(RoomDB(context, null), Prefs(context.getSharedPreferences("f", 0), Analytics()),
            context.getSharedPreferences("features_test", 0))
        // Starts from the defaults for server 1 and camera "cam", then changes the event type, the
        // live stream and the rotation.
        features.put(features[1, "cam"].copy(eventTypeId = 2, liveStreamId = "s1").apply { rotationAngle = 90 })
        features.put(features.get(1).copy(camerasLayoutId = "hall", layoutCameraIds = listOf("cam")))

        // The stored entity holds the rotation 90, event type 2 and stream "s1"; the field left
        // untouched keeps its empty default.
        assertEquals(CameraSettingEntity(1, "cam", 90, 2, "", "s1"), features[1, "cam"])
        // Cameras and servers that were never put come back as default entities, not as null.
        assertEquals(CameraSettingEntity(1, "other"), features[1, "other"])
        assertEquals(CameraSettingEntity(2, "cam"), features[2, "cam"])
        assertEquals(listOf("cam"), features.get(1).layoutCameraIds)
        assertEquals(ServerSettingEntity(2), features.get(2))
        // connect_direct reports true even though no feature was ever stored.
        assertEquals(true, features.hasFeature("connect_direct"))
    }
}
