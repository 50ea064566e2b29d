/*
 * Comparators that order cameras by name, by display id or by server, plus a parser for the number
 * that ends an Intellect id. compareById and compareByServer fall back to the full camera id when
 * their first key ties, so equal keys still sort in a fixed order.
 */
package com.pelrafen.model.axxonnext

import com.pelrafen.model.Camera

object CameraSortFunctions {
    /** By the camera's own name, without the id prefix ("12. ", or a device number such as "7.2. ") that the
     *  configuration puts in front when camera ids are shown. */
    fun compareByName(a: Camera, b: Camera): Int = ownName(a).compareTo(ownName(b), ignoreCase = true)

    /**
     * Matches "12. " or "7.2. " only at the very start; the trailing space is required.
     */
    private val devicePrefix = Regex("""^\d+(\.\d+)?\. """)

    /**
     * First removes this camera's own "displayId. " prefix. If that leaves the name unchanged, the
     * generic number prefix is removed instead. With displayId "3", "7.2. Gate" becomes "Gate".
     */
    private fun ownName(c: Camera) = c.name.removePrefix("${c.displayId}. ").takeIf { it != c.name } ?: c.name.replaceFirst(devicePrefix, "")

    /** By display id, numbers as numbers ("2" before "10"), then by id. */
    fun compareById(a: Camera, b: Camera): Int {
        // A null display id counts as "", which does not parse as a number and sorts before any
        // non-empty text.
        val x = a.displayId.orEmpty()
        val y = b.displayId.orEmpty()
        val nx = x.toDoubleOrNull()
        val ny = y.toDoubleOrNull()
        // Numeric order applies only when both ids parse: "2" comes before "10". Otherwise text
        // order applies, so "10" and "A2" compare as strings.
        val byDisplayId = if (nx != null && ny != null) nx.compareTo(ny) else x.compareTo(y)
        // Falls back to id only when the display ids tie.
        return if (byDisplayId != 0) byDisplayId else a.id.compareTo(b.id)
    }

    /** By the server (the first part of the id), then by id. */
    fun compareByServer(a: Camera, b: Camera): Int =
        compareValuesBy(a, b, { it.id.substringBefore('/') }, { it.id })

    /** The number that ends an Intellect object id, e.g. 12 of "FIRSERVER.12"; throws when there is none. */
    fun getIntCameraIdIntellect(id: String): Int = id.takeLastWhile { it.isDigit() }.toInt()
}
