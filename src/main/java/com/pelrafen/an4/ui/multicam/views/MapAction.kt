/*
 * Closed set of singleton map commands, so a when over them can be exhaustive.
 */
package com.pelrafen.an4.ui.multicam.views

sealed class MapAction {
    data object ZoomIn : MapAction()
    data object ZoomOut : MapAction()
    data object ZoomAll : MapAction()
    data object MyLocation : MapAction()
    data object Layers : MapAction()
}
