/*
 * Composable lambda with an empty body, so invoking it emits no UI.
 */
package com.pelrafen.an4.ui.main

import androidx.compose.runtime.Composable

internal val ProfileEmptyContent =
    @Composable
    {
    }
