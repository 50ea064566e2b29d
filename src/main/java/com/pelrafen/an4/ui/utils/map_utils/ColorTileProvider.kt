/*
 * Fills a map tile layer with one flat color: the color is encoded once at construction into a
 * PNG, and getTile returns those bytes for any coordinates.
 */
package com.pelrafen.an4.ui.utils.map_utils

import android.graphics.Bitmap
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

class ColorTileProvider(color: Int) : TileProvider {

    private val byteArray: ByteArray

    override fun getTile(x: Int, y: Int, zoom: Int): Tile {
        return Tile(1, 1, byteArray)
    }

    init {
        // Every tile is the same single-pixel PNG of the given color
        val bitmap = Bitmap.createBitmap(intArrayOf(color), 1, 1, Bitmap.Config.ARGB_8888)
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        byteArray = stream.toByteArray()
    }
}
