/*
 * Byte-array helpers: a brute-force subarray search, and big-endian conversion of a whole array to
 * Int or Long.
 */
package com.pelrafen.api.util

fun ByteArray.indexOf(search: ByteArray, fromIndex: Int = 0): Int {
    // If search is longer than the part of the array from fromIndex on, this range is empty and -1
    // is returned; an empty search matches at fromIndex.
    for (i in fromIndex..(this.size - search.size)) {
        var isFound = true
        for (s in search.indices) {
            if (this[i + s] != search[s]) isFound = false
            if (!isFound) break
        }
        if (isFound) return i
    }
    return -1
}

fun ByteArray.toInt(): Int {
    // The first byte is the most significant: for example, bytes 0x01, 0x02 give 1 shl 8 or 2 =
    // 258.
    return foldIndexed(0) { i, acc, byte ->
        acc or (byte.toUByte().toInt() shl (lastIndex - i) * 8)
    }
}

fun ByteArray.toLong(): Long {
    return foldIndexed(0L) { i, acc, byte ->
        acc or (byte.toUByte().toLong() shl (lastIndex - i) * 8)
    }
}
