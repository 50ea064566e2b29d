/*
 * Copies the edges of a model Bounds into an Android RectF.
 */
package com.pelrafen.an4.utils

import android.graphics.RectF
import com.pelrafen.model.Bounds

fun Bounds.toRectF() = RectF(left, top, right, bottom)
