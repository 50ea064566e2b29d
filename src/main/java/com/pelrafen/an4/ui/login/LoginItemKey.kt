/*
 * Turns a per-login key function into an index-based one, reading items at that index.
 */
package com.pelrafen.an4.ui.login

internal class LoginItemKey(
    private val key: (Login) -> Any,
    private val items: List<Login>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
