/*
 * Returns null for every index; reading items[index] still throws when the index is out of range.
 */
package com.pelrafen.an4.ui.debug

class ItemsIndexedContentType(
    private val items: List<Int>,
) : (Int) -> Any?
{
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
