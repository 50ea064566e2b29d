package com.pelrafen.model

import java.io.Serializable

class Location(val latitude: Double = 0.0, val longitude: Double = 0.0, val angle: Double = 0.0) : Serializable {
    /** (0, 0) counts as no location. */
    fun valid(): Boolean =
        latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)
}
