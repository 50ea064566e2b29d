package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi
import com.pelrafen.model.MacroAction

/** The macros of an Intellect server are its MACRO objects, run through the client's object actions. */
class IntellectMacroActions(val client: IntellectClient) : ClientApi.MacroActions {
    override suspend fun macros() = client.objects.filter { it.type == "MACRO" }.map { MacroAction(it.id, it.name) }

    override suspend fun execute(id: String) = client.mObjectActions.executeAction(id, "RUN")
}
