/*
 * Delegates to the model's showAccounts and takes no other action.
 */
package com.pelrafen.an4.ui.main

fun importServersShowAccounts(model: MainModel) {
    model.showAccounts()
}
