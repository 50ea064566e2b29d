/*
 * Splits a stream id on '/' and takes a number from the second or the third part. Each function
 * returns an empty string when that part is missing.
 */
package com.pelrafen.model.axxonnext

/**
 * Short camera ids from stream ids such as "Server1/DeviceIpint.7/SourceEndpoint.video:1:0": the
 * device number is the number that ends the device part ("7"), the stream id the first number of
 * the endpoint part ("1").
 */
object CameraNamesMaker {
    fun getDeviceIdNumber(streamId: String): String {
        val device = streamId.split('/').getOrNull(1) ?: return ""
        // Only trailing digits count: "DeviceIpint.7" gives "7", and "Device" gives "".
        return device.takeLastWhile { it.isDigit() }
    }

    fun getStreamId(streamId: String): String {
        val endpoint = streamId.split('/').getOrNull(2) ?: return ""
        // Takes the first run of digits, so "SourceEndpoint.video:1:0" gives "1", not "0".
        return Regex("""\d+""").find(endpoint)?.value ?: ""
    }
}
