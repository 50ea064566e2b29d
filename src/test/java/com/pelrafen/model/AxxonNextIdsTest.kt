package com.pelrafen.model

import com.pelrafen.api.util.LocationParser
import com.pelrafen.api.util.StringUtils
import com.pelrafen.model.axxonnext.CameraNamesMaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AxxonNextIdsTest {
    @Test
    fun cameraNamesMakerReadsDeviceAndStreamNumbers() {
        val id = "Server1/DeviceIpint.7/SourceEndpoint.video:1:0"
        assertEquals("7", CameraNamesMaker.getDeviceIdNumber(id))
        assertEquals("1", CameraNamesMaker.getStreamId(id))
        assertEquals("", CameraNamesMaker.getDeviceIdNumber("broken"))
    }

    @Test
    fun hostsPrefixAndDeviceId() {
        val id = "Server1/DeviceIpint.7/SourceEndpoint.video:1:0"
        assertEquals("hosts/$id", StringUtils.withHosts(id))
        assertEquals("hosts/$id", StringUtils.withHosts("hosts/$id"))
        assertEquals(id, StringUtils.trimHosts("hosts/$id"))
        assertEquals("", StringUtils.trimHosts(null))
        assertEquals("Server1/DeviceIpint.7", StringUtils.deviceId("hosts/$id"))
        assertEquals(3725L, StringUtils.parseEventDuration("1:02:05"))
        assertEquals(0L, StringUtils.parseEventDuration("soon"))
    }

    @Test
    fun serverVersionsCompareByParts() {
        val s = Server(1, ServerKind.AxxonNext).apply { version = "4.5.10.594" }
        assertTrue(s.isVersionGreaterOrEqualTo("4.5.0.0") && s.isVersionGreaterOrEqualTo("4.5.10.594"))
        assertFalse(s.isVersionGreaterOrEqualTo("4.6") || s.isVersionGreaterOrEqualTo("4.5.11"))
        val qr = Server.createLocal(-1, "http://bob:secret@10.0.0.5:8000/web/")
        assertEquals("bob" to "secret", qr.username to qr.password)
        assertEquals("http://10.0.0.5:8000/web/", qr.url.toString())
    }

    @Test
    fun locationIsTakenFromTheName() {
        val p = LocationParser()
        val l = p.parse("Gate [55.75, 37.61, 90]")
        assertTrue(l.valid())
        assertEquals(90.0, l.angle, 0.0)
        assertEquals("Gate", p.cleanName("Gate [55.75, 37.61, 90]"))
        assertFalse(p.parse("Gate").valid())
    }
}
