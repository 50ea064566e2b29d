package com.pelrafen.an4.ui.utils

import androidx.annotation.StringRes

/** A section title among navigation items (drawn as a divider with text, not a screen). */
class Header(@StringRes name: Int) : NavTarget("header_$name", name)
