/*
 * A ConnectException that carries a Reason and an optional data string. The Throwable constructor
 * sorts a cause into a reason: it copies another ConnectionError, maps HTTP 401 to AUTH, socket
 * timeouts to TIMEOUT, and 3xx responses to REDIRECT with a trimmed target URL, and everything
 * else to OTHER with empty data.
 */
package com.pelrafen.api.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import retrofit2.HttpException

class ConnectionError : ConnectException {
    enum class Reason {
        HOST, AUTH, REDIRECT, OFFLINE, OTHER, OTP, NAME, VERSION, TIMEOUT, PASSW_EMPTY, PASSW_UNSUPPORTED
    }

    var reason: Reason? = null
    var data: String? = null

    constructor(reason: Reason?) {
        this.reason = reason
        data = ""
    }

    constructor(reason: Reason?, data: String?) {
        this.reason = reason
        this.data = data
    }

    constructor(t: Throwable?) {
        initCause(t)

        if (t is ConnectionError) {
            reason = t.reason
            data = t.data
        } else if (t is HttpException && t.code() == 401) {
            reason = Reason.AUTH
        } else if (t is SocketTimeoutException) {
            reason = Reason.TIMEOUT
        } else if (t is HttpException && t.code() in 300..399) {
            val location = t.response()?.headers()?.get("location")
            try {
                // If the Location header is missing or is not a valid URL, this line throws and
                // the catch picks OTHER.
                val url = location!!.toHttpUrlOrNull()!!
                val s = url.encodedPathSegments
                // redirect target without its last two path segments
                data = url.newBuilder()
                    .removePathSegment(s.size - 1)
                    .removePathSegment(s.size - 2)
                    .build().toUrl().toString()
                reason = Reason.REDIRECT
            } catch (e: Exception) {
                data = ""
                reason = Reason.OTHER
            }
        } else {
            data = ""
            reason = Reason.OTHER
        }
    }
}
