/*
 * Flattens an optional camera list entry into non-null strings, using "" for anything missing.
 */
package com.pelrafen.model

import com.pelrafen.model.axxonnext.CameraList

class CameraInfo(rawCamera: CameraList.CameraFromList?) {

    val displayId: String
    val ipAddress: String
    val model: String
    val vendor: String
    val comment: String

    init {
        displayId = rawCamera?.displayId ?: ""
        ipAddress = if (rawCamera?.ipAddress ?: EMPTY_IP == EMPTY_IP) "" else rawCamera?.ipAddress ?: ""
        model = rawCamera?.model ?: ""
        vendor = rawCamera?.vendor ?: ""
        comment = rawCamera?.comment ?: ""
    }

    /**
     * True when any field holds text, so info built from a null entry fails.
     */
    fun validate(): Boolean {
        return comment.isNotEmpty() || displayId.isNotEmpty() || ipAddress.isNotEmpty() || model.isNotEmpty() || vendor.isNotEmpty()
    }

    companion object {
        private const val EMPTY_IP: String = "0.0.0.0"
    }
}
