/*
 * Builds a grid key by passing the index and the item at that index to the given key function.
 */
package com.pelrafen.an4.ui.debug

class ItemsIndexedKey(
    private val key: (Int, Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
