/*
 * build makes a DirectClient from an address and credentials. Its extra calls read the server's
 * version, clock and licence state, and Version.checkLicense turns the version into stored text or
 * refuses it.
 */
package com.pelrafen.api.common

import com.pelrafen.api.util.ConnectionError
import com.pelrafen.api.util.Constants

/** Makes the client of a server given by its address and login (a direct connection). */
interface IClientBuilder {
    fun build(host: String, port: Long, username: String, password: String, isHttps: Boolean): DirectClient

    /** What a login asks a server before it is stored. */
    interface DirectClient : Client {
        suspend fun requestVersion(): Version
        /** The server's clock, epoch ms. */
        suspend fun requestTime(): Long
        suspend fun requestLicenseRestrictions(): List<LicenseStatus>?
    }

    data class Version(val major: Int, val minor: Int, val patch: Int, val hotfix: Int) {
        override fun toString() = "$major.$minor.$patch.$hotfix"

        /** The version text for the stored server; throws ConnectionError(VERSION) below the oldest supported one. */
        fun checkLicense(): String {
            val min = Constants.MinAxxonNextVersion.split('.').map { it.toInt() }
            val cmp = listOf(major, minor, patch).zip(min).map { (a, b) -> a.compareTo(b) }.firstOrNull { it != 0 } ?: 0
            if (cmp < 0) throw ConnectionError(ConnectionError.Reason.VERSION, toString())
            return toString()
        }
    }

    class LicenseStatus(val status: String, val licenseRestrictionType: String)

    enum class AxAPIException { AxAUTHORIZATION }

    /**
     * The message falls back to the error's name, for example AxAUTHORIZATION.
     */
    class AxxonClientException(val error: AxAPIException, message: String? = null, cause: Throwable? = null) :
        Exception(message ?: error.name, cause)
}
