/*
 * Captures every argument of one composable call so Compose can run that call again. Two
 * constructors fill the same generic fields, one with InputChip parameters and one with
 * SearchBarDefaults.InputField parameters, and invoke casts each field back to the type its mode
 * needs. The field names fit only loosely: enabledFlag holds the chip's selected or the field's
 * expanded, and selectedFlag holds enabled in both modes. The Int passed to invoke is not used.
 */
package unnamed

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.InputChip
import androidx.compose.material3.SearchBarDefaults
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.SelectableChipElevation
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import kotlin.jvm.internal.Lambda

// Mode 0 restarts an input chip, any other mode a search bar input field
class ChipOrSearchFieldLambda : Lambda<Unit>, Function2<Composer, Int, Unit> {

    /**
     * Set to 0 by the chip constructor and 1 by the search field one; invoke tests only for 0.
     */
    val mode: Int
    /**
     * Holds the chip's onClick lambda in mode 0 and the SearchBarDefaults receiver in mode 1; the
     * next four fields likewise change meaning with mode.
     */
    val primaryArg: Any?
    val secondaryArg: Any?
    val tertiaryArg: Any?
    val quaternaryArg: Any?
    val quinaryArg: Any?
    val enabledFlag: Boolean
    val modifier: Modifier
    val selectedFlag: Boolean
    /**
     * Holds the chip label in mode 0, where it must be non-null because invoke applies !!, or the
     * field placeholder in mode 1.
     */
    val onClickOrChange: Function2<Composer, Int, Unit>?
    val onSelectionChange: Function2<Composer, Int, Unit>?
    val onInteraction: Function2<Composer, Int, Unit>?
    val colorsOrStroke: Any?
    val interactionSource: MutableInteractionSource?
    val changedFlags: Int
    /**
     * All three flag values are stored as received; invoke adjusts the first two with
     * updateChangedFlags and passes the third unchanged.
     */
    val changedFlags2: Int
    val changedFlags3: Int

    constructor(
        defaults: SearchBarDefaults,
        query: String,
        onQueryChange: Function1<String, Unit>,
        onSearch: Function1<String, Unit>,
        expanded: Boolean,
        onExpandedChange: Function1<Boolean, Unit>,
        modifier: Modifier,
        enabled: Boolean,
        placeholder: Function2<Composer, Int, Unit>?,
        leadingIcon: Function2<Composer, Int, Unit>?,
        trailingIcon: Function2<Composer, Int, Unit>?,
        colors: TextFieldColors,
        interactionSource: MutableInteractionSource?,
        changedFlags: Int,
        changedFlags2: Int,
        changedFlags3: Int
    ) : super(2) {
        mode = 1
        primaryArg = defaults
        secondaryArg = query
        tertiaryArg = onQueryChange
        quaternaryArg = onSearch
        // expanded goes to enabledFlag and enabled to selectedFlag, which invoke passes in
        // InputField's expanded and enabled positions.
        enabledFlag = expanded
        quinaryArg = onExpandedChange
        this.modifier = modifier
        selectedFlag = enabled
        onClickOrChange = placeholder
        onSelectionChange = leadingIcon
        onInteraction = trailingIcon
        colorsOrStroke = colors
        this.interactionSource = interactionSource
        this.changedFlags = changedFlags
        this.changedFlags2 = changedFlags2
        this.changedFlags3 = changedFlags3
    }

    /**
     * The casts succeed for objects built by these constructors, because the same constructor sets
     * mode and fills the fields.
     */
    override fun invoke(composer: Composer, int: Int) {
        if (mode == 0) {
            // changedFlags or 0b0001 sets the lowest bit before updateChangedFlags; changedFlags2
            // is adjusted without that bit.
            InputChip(
                enabledFlag,
                primaryArg as Function0<Unit>,
                onClickOrChange!!,
                modifier,
                selectedFlag,
                onSelectionChange,
                onInteraction,
                secondaryArg as Function2<Composer, Int, Unit>?,
                tertiaryArg as Shape,
                quaternaryArg as SelectableChipColors,
                quinaryArg as SelectableChipElevation?,
                colorsOrStroke as BorderStroke?,
                interactionSource,
                composer,
                updateChangedFlags(changedFlags or 0b0001),
                updateChangedFlags(changedFlags2),
                changedFlags3
            )
        } else {
            (primaryArg as SearchBarDefaults).InputField(
                secondaryArg as String,
                tertiaryArg as Function1<String, Unit>,
                quaternaryArg as Function1<String, Unit>,
                enabledFlag,
                quinaryArg as Function1<Boolean, Unit>,
                modifier,
                selectedFlag,
                onClickOrChange,
                onSelectionChange,
                onInteraction,
                colorsOrStroke as TextFieldColors,
                interactionSource,
                composer,
                updateChangedFlags(changedFlags or 0b0001),
                updateChangedFlags(changedFlags2),
                changedFlags3
            )
        }
    }

    /**
     * The label lands in onClickOrChange, and trailingIcon, shape, colors, elevation and border
     * fill secondaryArg through colorsOrStroke in that order.
     */
    constructor(
        selected: Boolean,
        onClick: Function0<Unit>,
        label: Function2<Composer, Int, Unit>,
        modifier: Modifier,
        enabled: Boolean,
        leadingIcon: Function2<Composer, Int, Unit>?,
        avatar: Function2<Composer, Int, Unit>?,
        trailingIcon: Function2<Composer, Int, Unit>?,
        shape: Shape,
        colors: SelectableChipColors,
        elevation: SelectableChipElevation?,
        border: BorderStroke?,
        interactionSource: MutableInteractionSource?,
        changedFlags: Int,
        changedFlags2: Int,
        changedFlags3: Int
    ) : super(2) {
        mode = 0
        // selected goes in enabledFlag, which invoke passes first, in InputChip's selected
        // position.
        enabledFlag = selected
        primaryArg = onClick
        onClickOrChange = label
        this.modifier = modifier
        // enabled stays in selectedFlag and is passed fifth, in InputChip's enabled position.
        selectedFlag = enabled
        onSelectionChange = leadingIcon
        onInteraction = avatar
        secondaryArg = trailingIcon
        tertiaryArg = shape
        quaternaryArg = colors
        quinaryArg = elevation
        colorsOrStroke = border
        this.interactionSource = interactionSource
        this.changedFlags = changedFlags
        this.changedFlags2 = changedFlags2
        this.changedFlags3 = changedFlags3
    }
}
