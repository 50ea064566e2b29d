/*
 * Holds the data shown by the server information screens, with ProductType mapping a licence's
 * product name onto a display string.
 */
package com.pelrafen.an4.ui.server

import androidx.annotation.StringRes
import com.pelrafen.an4.R
import com.pelrafen.model.axxonnext.HostHardware

/** The licence's product, by the name the server gives. */
enum class ProductType(@StringRes val nameId: Int) {
    /**
     * Unknown is also the fallback for names that match nothing.
     */
    Unknown(R.string.product_unknown), Trial(R.string.product_trial), Commercial(R.string.product_commercial);

    companion object {
        /**
         * Matches enum names ignoring case: "TRIAL" gives Trial, while a name such as "Pro" gives
         * Unknown.
         */
        fun byName(name: String) = entries.firstOrNull { it.name.equals(name, true) } ?: Unknown
    }
}

/** What the server information screens show; times are epoch ms, uptime seconds. */
data class ServerInfoState(
    val version: String = "",
    val isAxxonNext: Boolean = false,
    val nowDateTime: Long = 0,
    val productType: ProductType = ProductType.Unknown,
    val licenseSerialNumber: String = "",
    val licensePeriodTill: Long = 0,
    val numberOfCameras: Int = 0,
    val numberOfLocatedCameras: Int = 0,
    val numberOfConnectedCameras: Int = 0,
    val numberOfDisconnectedCameras: Int = 0,
    val uptime: Long = 0,
    val bytesOutPerSecond: Long = 0,
    val bytesOut: Long = 0,
    val streams: Int = 0,
    val requests: Long = 0,
    val requestsPerSecond: Double = 0.0,
    val hostNames: List<String> = emptyList(),
    val hardwareStats: List<HostHardware> = emptyList(),
)
