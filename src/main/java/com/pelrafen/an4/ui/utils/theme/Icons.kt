/*
 * Exposes the Material rounded icon set under two property names.
 */
package com.pelrafen.an4.ui.utils.theme

import androidx.compose.material.icons.Icons

val Iconz = Icons.Rounded
@get:JvmName("iconz") val iconz = Iconz
