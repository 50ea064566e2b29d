package com.pelrafen.an4.ui.maps

/** The map's tiles; prefs.mapSourceIndex keeps the ordinal. */
enum class GeoSource { GoogleNormal, GoogleSatellite, GoogleHybrid, GoogleTerrain }
