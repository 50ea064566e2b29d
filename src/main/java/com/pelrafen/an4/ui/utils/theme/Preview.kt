/*
 * Renders a Compose preview that stacks theme samples in a lazy column spaced by Margin.Lx: a
 * selectable caption, a card tinted with the primary-container color pair, and an empty
 * fixed-height scaffold. CardDemo receives its colors as parameters, so what it shows depends on
 * whichever MaterialTheme is in scope.
 */
package com.pelrafen.an4.ui.utils.theme

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.pelrafen.utils.ui.theme.Margin

@Preview
@Composable
fun ThemePreview() {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(Margin.Lx)) {
        item {
            SelectionContainer {
                Text("< We use the SelectionContainer for text selection while testing the app")
            }
        }
        item {
            CardDemo(
                title = "primaryContainer",
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        item {
            DemoView()
        }
    }
}

@Composable
private fun CardDemo(
    title: String = "",
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
) {
    // The copy replaces only the container and content colors and keeps the card's other default
    // colors.
    Card(
        colors = CardDefaults.cardColors().copy(
            containerColor = containerColor,
            contentColor = contentColor,
        )
    ) {
        Text(title, Modifier.padding(Margin.L))
    }
}

@Composable
internal fun DemoView() {
    // The 400.dp height gives the scaffold a bounded size, because a lazy column item leaves the
    // vertical space unbounded.
    Scaffold(
        modifier = Modifier
            .height(400.dp),
    ) {
    }
}
