/*
 * Leaves events edit mode by clearing the model's edit mode when a non-album layout has no room
 * for the slider.
 */
package com.pelrafen.an4.ui.camera

internal suspend fun resetEditModeWithoutSlider(
    hasPlaceForSlider: Boolean,
    albumLayout: Boolean,
    stateEdit: CameraEditState,
    model: CameraModel
) {
    if (
        !hasPlaceForSlider
        && !albumLayout
        && stateEdit.isEvents
    ) {
        model.editMode(null)
    }
}
