/*
 * Renders one chip for each entry in state.presets and, in edit mode, one more chip for adding a
 * preset. Tapping a preset chip sends its key to PtzModel.goPreset, and its close action sends the
 * key to delPreset. The add chip only sets the shared showPresetNameInputDialog flag to true, and
 * the caller that owns that state acts on it.
 */
package com.pelrafen.an4.ui.ptz

import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.utils.theme.Iconz as iconz
import com.pelrafen.utils.ui.Chip

internal class PresetsContent(
    private val state: PtzState,
    private val model: PtzModel,
    private val showPresetNameInputDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // Chips follow the map's iteration order; each entry's key is the preset number sent to
        // the model and its value is the label.
        state.presets.forEach {
            Chip(
                text = it.value,
                closeIcon = ::editableCloseIcon,
                onCloseClicked = { deletePreset(it) },
                onClick = { goToPreset(it) },
            )
        }
        if (state.isPresetsEditable) {
            Chip(
                text = stringResource(R.string.add_ptz_preset),
                leadingIcon = ::addIcon,
                contentColor = MaterialTheme.colorScheme.primary,
                onClick = { showPresetNameInput(showPresetNameInputDialog) },
            )
        }
    }

    /**
     * Returns the Close icon only while presets are editable, and null otherwise.
     */
    private fun editableCloseIcon(): ImageVector? {
        return if (state.isPresetsEditable) {
            iconz.Close
        } else {
            null
        }
    }

    private fun addIcon(): ImageVector {
        return iconz.Add
    }

    private fun deletePreset(it: Map.Entry<Int, String>) {
        model.delPreset(it.key)
    }

    private fun goToPreset(
        entry: Map.Entry<@JvmSuppressWildcards Int, @JvmSuppressWildcards String>
    ) {
        model.goPreset(entry.key)
    }

    private fun showPresetNameInput(state: MutableState<Boolean>) {
        state.value = true
    }
}
