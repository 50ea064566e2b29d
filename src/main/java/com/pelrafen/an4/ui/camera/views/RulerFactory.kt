/*
 * Ignores the Context and returns the same Ruler on every call.
 */
package com.pelrafen.an4.ui.camera.views

import android.content.Context

class RulerFactory(
    private val ruler: Ruler
) : (Context) -> Ruler {

    override fun invoke(context: Context): Ruler {
        return ruler
    }
}
