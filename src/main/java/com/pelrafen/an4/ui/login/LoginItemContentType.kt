/*
 * Adapts a per-login content-type function to index form by looking up items at that index.
 */
package com.pelrafen.an4.ui.login

internal class LoginItemContentType(
    private val contentType: (Login) -> Any?,
    private val items: List<Login>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
