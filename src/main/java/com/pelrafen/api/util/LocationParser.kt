package com.pelrafen.api.util

import com.pelrafen.model.Location

/**
 * Reads a map position written into a name in brackets: "Gate [55.75, 37.61]" or with an azimuth
 * "Gate [55.75, 37.61, 90]".
 */
class LocationParser {
    private val regex = Regex("""\s*\[\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*(?:,\s*(-?\d+(?:\.\d+)?)\s*)?]\s*""")

    /** An invalid Location where the name holds none. */
    fun parse(name: String): Location {
        val v = regex.find(name)?.groupValues ?: return Location()
        return Location(v[1].toDouble(), v[2].toDouble(), v[3].toDoubleOrNull() ?: 0.0)
    }

    fun cleanName(name: String): String = name.replaceFirst(regex, " ").trim()
}
