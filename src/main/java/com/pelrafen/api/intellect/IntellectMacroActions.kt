package com.pelrafen.api.intellect

import com.pelrafen.api.common.ClientApi

/** The macros of an Intellect server are its MACRO objects, run through the client's object actions. */
class IntellectMacroActions(val client: IntellectClient) : ClientApi.MacroActions
