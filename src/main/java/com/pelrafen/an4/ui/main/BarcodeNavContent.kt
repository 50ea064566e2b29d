/*
 * The lambda is built once, when the object is first read; BarcodeView is called with no
 * arguments.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelrafen.an4.ui.barcode.BarcodeView

object BarcodeNavContent {
    /**
     * One shared instance with the (Modifier) slot signature, rendering the barcode screen.
     */
    val content: @Composable (Modifier) -> Unit = { BarcodeView() }
}
