/*
 * Draws a floor plan bitmap inside ZoomView2 and lays a tappable circular marker with an icon and
 * a text label over it for each point of the floor. The content lambda of ZoomView2 hands
 * FloorView a scale, which goes on to PointView. PointView divides its sizes, gaps and font size
 * by that scale, so a larger scale gives smaller layout values. Point coordinates are taken as
 * pixels of the bitmap and turned into dp, so markers line up with the image. Each point's icon
 * and color are looked up from the states map by point id, and a tap reports that id through
 * onItemClick.
 */
package com.pelrafen.an4.ui.plan

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelrafen.model.intellect.map.Floor
import com.pelrafen.model.intellect.map.Point
import com.pelrafen.utils.ui.MaterialColors
import com.pelrafen.utils.ui.ZoomView2
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size

/**
 * The BoxWithConstraints scope is never read; it only gives the image and markers a shared
 * top-left origin and a shared 0.9 scale, so the lint warning is suppressed.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun FloorView(
    modifier: Modifier = Modifier,
    floor: Floor,
    image: Bitmap,
    states: Map<String, String> = emptyMap(),
    onBack: () -> Unit = {},
    onItemClick: (String) -> Unit = {},
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        ZoomView2(
            modifier = Modifier.fillMaxSize(),
            onBack = onBack,
            minAutoScale = 0.7f,
            maxAutoScale = floor.zoomMax
        ) { scale, _, _ ->
            BoxWithConstraints(modifier = Modifier.scale(0.9f)) {
                // ContentScale.None draws the bitmap at its own pixel size, so pixel (x, y) of the
                // image sits at (x / density, y / density) dp, which is the mapping PointView
                // relies on.
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.None
                )
                floor.points.forEach { point ->
                    PointView(
                        point = point,
                        imageRes = imageResIdByItemId(states, point.id),
                        color = colorByItemId(states, point.id),
                        scale = scale,
                        onClick = onItemClick
                    )
                }
            }
        }
    }
}

@Composable
private fun PointView(
    point: Point,
    imageRes: Int,
    color: Color = MaterialTheme.colorScheme.primary,
    scale: Float,
    onClick: (String) -> Unit // point.id
) {
    // Dividing by scale keeps the marker's size in step with the zoom: at scale 2 the circle is
    // laid out at half of Size.s.
    val size = Size.s / scale
    val density = LocalDensity.current.density
    val halfSize = size / 2
    // For example, x = 300 image pixels at density 2 becomes 150.dp, the spot where that pixel of
    // the unscaled image is drawn.
    val pointXDp = (point.x / density).dp
    val pointYDp = (point.y / density).dp
    // The offset subtracts halfSize so the circle is centered on the point. clickable comes before
    // padding, so the whole translucent circle takes taps while the padding only insets the inner
    // icon circle.
    Box(
        modifier = Modifier
            .size(size)
            .offset(x = pointXDp - halfSize, y = pointYDp - halfSize)
            .background(
                color.copy(alpha = 0.5f),
                CircleShape
            )
            .clickable { onClick(point.id) }
            .padding(Margin.t / scale),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier.background(color, CircleShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The icon keeps a fixed dark tint whatever the state color is.
            Icon(
                painter = painterResource(imageRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                tint = MaterialColors.grey_900
            )
        }
    }
    // measured size of the label, used to center it under the point
    val sizeText = remember { mutableStateOf<IntSize>(IntSize.Zero) }
    // On the first frame the width is still zero, so the label starts at the point's x. It moves
    // left by half its width once onGloballyPositioned stores the measured pixel size and the
    // composable recomposes.
    val sizeTextDp = (sizeText.value.width / density).dp
    // The label is a sibling of the marker Box in the parent. Its y offset puts it one Margin.t
    // gap below the circle's bottom edge, pointYDp + halfSize.
    Text(
        text = point.id,
        modifier = Modifier
            .widthIn(max = Size.h / scale)
            .onGloballyPositioned { sizeText.value = it.size }
            .offset(x = pointXDp - sizeTextDp / 2, y = Margin.t / scale + (halfSize + pointYDp))
            .background(
                color.copy(alpha = 0.67f),
                CircleShape
            )
            .padding(horizontal = Margin.t / scale, vertical = 1.dp / scale),
        fontSize = 8.sp / scale,
        color = MaterialColors.grey_900,
        fontWeight = FontWeight.SemiBold,
    )
}
