package com.pelrafen.api.util

import android.content.Context
import java.util.Locale

object StringUtils {
    private const val HOSTS = "hosts/"

    /** "hosts/Server1/DeviceIpint.7/SourceEndpoint.video:0:0" -> "Server1/DeviceIpint.7/SourceEndpoint.video:0:0" */
    fun trimHosts(id: String?): String = id.orEmpty().removePrefix(HOSTS)

    fun withHosts(id: String?): String = HOSTS + trimHosts(id)

    /** The device part (the first two parts) of a stream id: "Server1/DeviceIpint.7". */
    fun deviceId(cameraId: String): String = trimHosts(cameraId).split('/').take(2).joinToString("/")

    /** Seconds of a duration written as "[[h:]m:]s[.fff]"; missing or bad text gives 0. */
    fun parseEventDuration(s: String?): Long {
        val parts = s?.trim()?.split(':')?.map { it.toDoubleOrNull() ?: return 0 } ?: return 0
        return parts.fold(0.0) { acc, v -> acc * 60 + v }.toLong()
    }

    /** 3725 -> "1:02:05", 65 -> "01:05". */
    fun formatSecondsToHHMMSS(context: Context, seconds: Number): String {
        val s = seconds.toLong().coerceAtLeast(0)
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
    }

    /** 1536 -> "1.5 KB". */
    fun readableFileSize(bytes: Number): String {
        var v = bytes.toDouble()
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var i = 0
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        return if (i == 0) "${v.toLong()} B" else String.format(Locale.US, "%.1f %s", v, units[i])
    }

    /** 1500 -> "1.5K", 2_000_000 -> "2M". */
    fun formatLargeCount(n: Long): String = when {
        n >= 1_000_000 -> String.format(Locale.US, "%.1fM", n / 1_000_000.0).replace(".0M", "M")
        n >= 1_000 -> String.format(Locale.US, "%.1fK", n / 1_000.0).replace(".0K", "K")
        else -> n.toString()
    }
}
