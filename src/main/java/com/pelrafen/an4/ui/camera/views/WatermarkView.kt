/*
 * Tiles one line of bold text across a full-size canvas as a rotated watermark. The text is
 * measured during composition. Inside the Canvas, a grid of translated drawText calls covers an
 * area larger than the canvas around the rotation pivot. Rows alternate between a background and
 * an onBackground tint at 10% alpha, and every odd row is shifted by half a text width.
 */
package com.pelrafen.an4.ui.camera.views

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun WatermarkView(
    modifier: Modifier = Modifier,
    text: String,
    fontSize: TextUnit = 16.sp,
    rotation: Float = -30f
) {
    // Multiplies the dp value by the raw density read below; for example, 16dp at density 2 gives
    // 32px.
    fun Dp.toPx(density: Float) = this.value * density

    val textMeasurer = rememberTextMeasurer()
    // maxLines = 1 keeps each tile on one line, so textLayoutResult.size is that tile's width and
    // height in pixels.
    val textLayoutResult = textMeasurer.measure(
        text = AnnotatedString(text),
        style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.Bold
        ),
        maxLines = 1
    )
    val density = LocalDensity.current.density
    val textColor1 = MaterialTheme.colorScheme.background.copy(alpha = 0.1f)
    val textColor2 = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.1f)
    // The caller's modifier is chained after fillMaxSize, so it applies on top of the full-size
    // fill.
    Canvas(
        modifier = Modifier.fillMaxSize()
            .then(modifier)
    ) {
        val canvasWidth = this.size.width
        val canvasHeight = this.size.height
        val textWidth = textLayoutResult.size.width
        val textHeight = textLayoutResult.size.height
        // The gap between tiles equals the font size, because fontSize.toDp() uses this
        // DrawScope's density and font scale and the local toPx then scales by density; with
        // 16.sp, font scale 1 and density 2, a 100px-wide text repeats every 132px.
        val horizontalSpacing =
            textWidth + fontSize.toDp().toPx(density) // Добавляем интервал
        val verticalSpacing =
            textHeight + fontSize.toDp().toPx(density) // Добавляем интервал

        rotate(
            degrees = rotation,
            pivot = center // Вращаем относительно центра холста
        ) {
            // Rows run from -canvasHeight / 1.41 up to canvasHeight * 1.41; for a 1000px-tall
            // canvas that is about -709 to just under 1410, past both edges of the unrotated
            // canvas.
            var currentY = -canvasHeight / sqrt2d2 // Начинаем рисовать немного вне холста
            var rowIndex = 0
            while (currentY < canvasHeight * sqrt2d2) {
                // textWidth / 2 is integer division on the measured pixel width (101 gives 50),
                // and the result is then added to a Float start position.
                val offsetX = if (rowIndex % 2 == 0) 0 else textWidth / 2 // Смещение для нечётных строк
                // Columns use the same bounds as rows, but applied to the canvas width.
                var currentX = -canvasWidth / sqrt2d2 + offsetX // Начинаем рисовать немного вне холста
                while (currentX < canvasWidth * sqrt2d2) {
                    // translate moves the text origin to the tile's top-left while the outer
                    // rotate stays in effect, so each tile is drawn rotated about the canvas
                    // center.
                    translate(left = currentX, top = currentY) {
                        drawText(
                            textLayoutResult = textLayoutResult,
                            color = if (rowIndex % 2 == 0) textColor2 else textColor1 // Чередуем цвета
                        )
                    }
                    currentX += horizontalSpacing
                }
                currentY += verticalSpacing
                rowIndex++
            }
        }
    }
}

private const val sqrt2d2: Float = 1.41f
