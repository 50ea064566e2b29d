/*
 * Shows a dialog that lists the stream names from a CameraSettingsState and reports the index of
 * the tapped row through onChosen. The dialog title depends on the state's situation. The row
 * whose position equals currentStreamIndex is drawn bold, and placeholders in each name are
 * replaced with localized strings before display. The same onDismiss is passed to both the dialog
 * and its buttons.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelrafen.an4.R
import com.pelrafen.utils.ui.Dialog1
import com.pelrafen.utils.ui.DialogButtons
import com.pelrafen.utils.ui.theme.Margin

@Composable
fun SettingsDialog(
    state: CameraSettingsState,
    onChosen: (Int) -> Unit,
    onDismiss: () -> Unit,
){
    // Because this when is used as a value, it must cover every situation, so a new situation
    // needs a title here; HIDE still gets an id, R.string.empty.
    val titleId = when (state.situation) {
        CameraSettingsSituation.MJPEG_RESOLUTIONS -> R.string.quality_resolution
        CameraSettingsSituation.LIVE_H264 -> R.string.live_streams
        CameraSettingsSituation.ARCHIVE_STREAMS -> R.string.archives
        CameraSettingsSituation.HIDE -> R.string.empty
    }
    Dialog1(
        onDismiss = onDismiss,
        title = stringResource(id = titleId)
    ) {
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(Margin.M),
        ) {
            // Rows are indexed by their position in streamNames, and that position is both
            // compared with currentStreamIndex and sent to onChosen; for example, tapping the
            // third row sends 2.
            itemsIndexed(state.streamNames) { index, name ->
                val fontWeight = if (state.currentStreamIndex == index)
                    FontWeight.Bold
                else FontWeight.Normal
                Card(
                    modifier = Modifier.shadow(0.dp).fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors().copy(containerColor = MaterialTheme.colorScheme.background)
                ) {
                    // Only the Box handles clicks, so the clickable area is the padded text, not
                    // the whole Card.
                    Box(
                        modifier = Modifier.clickable { onChosen(index) }
                    ) {
                        // Placeholders in stream names are replaced with localized text
                        Text(
                            text = name
                                .replace("{default}", stringResource(R.string.default_value))
                                .replace("{embedded}", stringResource(R.string.embedded))
                                .replace("{noname}", stringResource(R.string.no_name)),
                            modifier = Modifier.padding(horizontal = Margin.L, vertical = Margin.M),
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontWeight = fontWeight
                            )
                        )
                    }
                }
            }
        }
        // The buttons receive only the dismiss callback, so tapping a row is the only way to
        // choose a stream.
        DialogButtons(
            onDismiss = { onDismiss() }
        )
    }

}
