package com.pelrafen.an4.utils.archive_search

import com.pelrafen.api.intellect.IntellectClientTest
import com.pelrafen.api.util.EmptyResultException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

/** Plate and face searches of an Intellect server (the stand-in, over its own events). */
@RunWith(RobolectricTestRunner::class)
class SearcherTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = IntellectClientTest.start()

        @AfterClass @JvmStatic
        fun stop() = IntellectClientTest.stop()

        private const val HOUR = 3_600_000L
    }

    private val api = IntellectClientTest.connected().searchApi()
    private val now = System.currentTimeMillis()

    @Test
    fun `a plate search by a pattern finds the plates that match it`() = runBlocking {
        val hits = SearcherAuto(api).start(now - 2 * HOUR, now, 100, plate = "*77").toList().last()
        assertTrue(hits.size >= 7)
        assertTrue(hits.all { it.plates == listOf("A123BC77") && it.origin == "1" && it.time.dateUtc in now - 2 * HOUR..now })
        val none = runCatching { SearcherAuto(api).start(now - 2 * HOUR, now, 100, "2", "*").toList() }.exceptionOrNull()
        assertTrue(none is EmptyResultException)
    }

    @Test
    fun `a face search by an image finds the person it shows`() = runBlocking {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xc0392b); fillRect(0, 0, 64, 64) }.dispose()
        val base64 = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
        val hits = SearcherFace(api).start(now - 3 * HOUR, now, 100, base64, setOf("2"), 0.9f).toList().last()
        // the detector shows Ann and Bob in turn, every 10 minutes: Ann is every other one
        assertEquals(9.0, hits.size.toDouble(), 1.0)
        assertTrue(hits.all { it.origin == "2" && it.accuracy >= 0.9f })
        assertEquals(hits.size, hits.map { it.time.dateUtc / 1_200_000 }.toSet().size)
    }
}
