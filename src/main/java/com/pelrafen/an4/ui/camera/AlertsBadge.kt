/*
 * Draws an error-tinted alert icon with a count bubble stacked over it at the bottom-end corner.
 * The icon is always drawn. The bubble animates in only when the count is above one.
 */
package com.pelrafen.an4.ui.camera

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.NotificationImportant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin

@Composable
internal inline fun AlertsBadge(alertsCount: Int) {
    // Box stacks its children, so the count bubble is drawn over the icon rather than beside it.
    Box(contentAlignment = Alignment.TopStart) {
        Icon(
            imageVector = iconz.NotificationImportant,
            contentDescription = null,
            modifier = Modifier.padding(Margin.s),
            tint = MaterialTheme.colorScheme.error
        )
        // The threshold is strictly greater than one. Counts of 0 or 1 show the bare icon, while 3
        // shows "3". A count that crosses the threshold animates the bubble in or out.
        AnimatedVisibility(
            visible = alertsCount > 1,
            modifier = Modifier.align(Alignment.BottomEnd)
        ) {
            // Background comes before padding in the chain, so the 1 dp padding lies inside the
            // circle.
            Text(
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        shape = CircleShape
                    )
                    .padding(1.dp),
                text = alertsCount.toString(),
                fontSize = Font.t_XS,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
