/*
 * Replaces the model state with a copy holding the new export string; a null state stays null.
 */
package com.pelrafen.an4.ui.main

internal fun exportConnectionsState(
    model: MainModel,
    exportString: String
) {
    model._state.value = model.state.value?.copy(
        exportString = exportString
    )
}
