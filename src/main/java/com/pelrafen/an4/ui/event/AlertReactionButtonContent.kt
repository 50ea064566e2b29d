/*
 * Draws one tappable reaction entry: an icon and a label side by side in a padded row. Both are
 * tinted with a content color derived from the given color, and tapping anywhere on the row calls
 * the supplied callback.
 */
package com.pelrafen.an4.ui.event

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/**
 * The color is never painted as a background here; it only picks the tint of the icon and label
 * through contentColorFor.
 */
internal class AlertReactionButtonContent(
    private val onClick: () -> Unit,
    private val imageVector: ImageVector,
    private val color: Color,
    private val text: String
) {
    @Composable
    operator fun invoke() {
        // clickable comes before padding, so the padded margin around the icon and label is part
        // of the tap area.
        Row(
            modifier = Modifier
                .clickable { onClick() }
                .padding(
                    horizontal = Margin.m,
                    vertical = Margin.m
                ),
            horizontalArrangement = Arrangement.spacedBy(Margin.m),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // There is no content description because the label next to the icon carries the
            // meaning.
            Icon(
                imageVector = imageVector,
                contentDescription = null,
                modifier = Modifier.size(Size.t),
                tint = contentColorFor(color)
            )
            Text(
                text = text,
                color = contentColorFor(color),
                style = MaterialTheme.typography.titleSmall
            )
        }
    }
}
