/*
 * Composables that draw map markers: a cluster bubble showing how many distinct item ids it holds,
 * ringed by coloured status arcs; a single-camera marker showing a bitmap or a fallback icon; and
 * a wrapper that draws a rotated direction triangle behind any content. ClusterView counts the
 * ids, then layers MarkerState over the count inside its Surface. MarkerWithAzimut is sized to fit
 * the triangle outside the itemSize circle. Each dp value used in drawing is turned into pixels by
 * multiplying by the current screen density.
 */
package com.pelrafen.an4.ui.multicam.views

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.pelrafen.an4.ui.utils.map_utils.BaseClusterItem
import com.pelrafen.an4.ui.utils.theme.iconz
import com.pelrafen.model.axxonnext.OnlineState
import com.pelrafen.utils.ui.MaterialColors
import com.pelrafen.utils.ui.theme.Font
import com.pelrafen.utils.ui.theme.Margin
import com.pelrafen.utils.ui.theme.Size
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.algo.StaticCluster

/**
 * Diameter shared by the MarkerState ring and the MarkerView circle; MarkerWithAzimut adds arrow
 * room to it.
 */
val itemSize = Size.L
/**
 * Width of the direction triangle; its height is 0.75 of this, and the azimut wrapper grows by 1.3
 * times this value.
 */
private val arrowSize = Margin.L

@Composable
fun ClusterView(
    modifier: Modifier = Modifier,
    onlineStates: Map<String, OnlineState>,
    cluster: Cluster<BaseClusterItem>
) {
    // Cluster items are counted once per id
    val items = hashSetOf<String>()
    // HashSet.add returns false for an id already seen, so only the first item with each id passes
    // the filter; ids 1, 2, 2 give a count of 2.
    val filterItems = cluster.items.filterTo(mutableListOf()) { items.add(it.id) }
    Surface(
        modifier = Modifier
            .size(Size.Mx)
            .then(modifier),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        contentColor = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = filterItems.size.toString(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = Font.Mx,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        // The ring is built from every value in onlineStates, not only the states of this
        // cluster's items, and it is drawn after the count Box, so it sits over it.
        MarkerState(states = onlineStates.values.toList())
    }
}

@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun MarkerState(
    modifier: Modifier = Modifier,
    states: List<OnlineState>
) {
    val density = LocalDensity.current.density
    BoxWithConstraints(
        Modifier
            .size(itemSize)
            .clip(CircleShape)
            .then(modifier),
        Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .background(Color.Transparent)
                .fillMaxSize()
        ) {
            val size = arrayListOf<Float>()
            val left = 0f
            val top = 0f
            // maxWidth is in dp, so its value times density gives pixels; a 40 dp constraint at
            // density 2 gives 80 px. The arc is inscribed in this rect.
            val right: Float = maxWidth.value.markerStateToPx(density)
            val bottom: Float = maxHeight.value.markerStateToPx(density)
            size.add(left)
            size.add(top)
            size.add(right)
            size.add(bottom)
            val rect = Rect(
                left = size[0],
                top = size[1],
                right = size[2],
                bottom = size[3]
            )

            val canvas = drawContext.canvas
            val count = states.size
            // The online arc starts at -90 degrees (the top) and sweeps clockwise by its share; 1
            // online of 3 gives 120 degrees. When states is empty both counts are 0, so neither
            // branch divides by zero.
            val countOnline = states.count { it == OnlineState.Online }
            if (countOnline > 0) {
                val sweepAngleOnline: Float = 360f * countOnline / count
                canvas.drawArc(rect, -90f, sweepAngleOnline, false, Paint().apply {
                    color = MaterialColors.Green_A700
                    // The stroke is centred on the rect edge, so its outer half falls outside the
                    // CircleShape clip.
                    strokeWidth = Margin.S.value.markerStateToPx(density)
                    style = PaintingStyle.Stroke
                    pathEffect = PathEffect.cornerPathEffect(Margin.T.value.markerStateToPx(density))
                })
            }
            val countLost = states.count { it == OnlineState.Lost }
            if (countLost > 0) {
                // The lost arc ends where the full circle closes at the top
                val offset = 360f * (count - countLost) / count - 90f
                canvas.drawArc(rect, offset, 270f - offset, false, Paint().apply {
                    color = MaterialColors.Red_A700
                    strokeWidth = Margin.S.value.markerStateToPx(density)
                    style = PaintingStyle.Stroke
                    pathEffect = PathEffect.cornerPathEffect(Margin.T.value.markerStateToPx(density))
                })

            }
        }
    }
}

private fun Float.markerStateToDp(density: Float) = this.div(density).dp
/**
 * Multiplies a dp value by density to get pixels for Canvas drawing.
 */
private fun Float.markerStateToPx(density: Float) = this.times(density)

@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun MarkerView(
    modifier: Modifier = Modifier,
    bitmap: Bitmap? = null
) {
    val density = LocalDensity.current.density
    BoxWithConstraints(
        Modifier
            .size(itemSize)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.background, CircleShape)
            .border(1.dp, Color.White, CircleShape)
            .shadow(Margin.S, CircleShape)
            .then(modifier),
        Alignment.Center
    ) {

        // A bitmap is cropped to fill the clipped circle. Without one, a half-transparent camera
        // icon is shown instead.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } ?: Icon(
            iconz.Videocam,
            contentDescription = null,
            modifier = Modifier.alpha(0.5f)
        )

    }
}

private fun Float.markerViewToDp(density: Float) = this.div(density).dp
private fun Float.markerViewToPx(density: Float) = this.times(density)

@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun MarkerWithAzimut(
    modifier: Modifier = Modifier,
    angle: Double,
    content: @Composable BoxScope.() -> Unit
) {

    val density = LocalDensity.current.density
    // The extra 1.3 × arrowSize leaves 0.65 × arrowSize between each edge and the centred content.
    // The 0.75-tall triangle therefore overlaps the content by 0.1 × arrowSize, and content() is
    // drawn over that overlap.
    BoxWithConstraints(
        Modifier
            .size(arrowSize * 1.3f + itemSize)
            .wrapContentSize()
            .then(modifier),
        Alignment.Center
    ) {

        // An angle of exactly 0.0 draws no arrow at all; only the content is shown.
        if (angle != 0.0) {
            // The colour is read here because MaterialTheme can only be read during composition,
            // not inside the draw lambda.
            val primary = MaterialTheme.colorScheme.primary
            Canvas(Modifier
                .background(Color.Transparent)
                .fillMaxSize()) {
                val rotation = angle.toFloat()
                val center = center
                val canvas = drawContext.canvas
                // Rotates clockwise by angle degrees about the box centre, so the triangle drawn
                // at the top moves round the circle; 90 puts it at the right edge.
                withTransform({
                    rotate(rotation, center)
                }) {
                    // Centres the triangle horizontally: the box width in pixels minus the arrow
                    // width, halved.
                    val left = (maxWidth.value.markerWithAzimutToPx(density) - arrowSize.value.markerWithAzimutToPx(density)) / 2f
                    val top = 0f
                    val width: Float = arrowSize.value.markerWithAzimutToPx(density)
                    val height: Float = (arrowSize * 0.75f).value.markerWithAzimutToPx(density)
                    val triangle = Rect(
                        left = left,
                        top = top,
                        right = left + width,
                        bottom = top + height
                    )

                    // Base corners at the bottom and apex at top centre, so before rotation the
                    // tip points up, away from the content.
                    val trianglePoint = Path().apply {
                        moveTo(triangle.bottomLeft.x, triangle.bottomLeft.y)
                        lineTo(triangle.bottomCenter.x, triangle.topCenter.y)
                        lineTo(triangle.bottomRight.x, triangle.bottomRight.y)
                        close()
                    }

                    // The fill is drawn first, so the 1 dp white stroke lies on top of it. Both
                    // paints use the same corner effect so their rounded corners match.
                    canvas.drawOutline(
                        outline = Outline.Generic(trianglePoint),
                        paint = Paint().apply {
                            color = primary
                            pathEffect = PathEffect.cornerPathEffect(Margin.T.value.markerWithAzimutToPx(density))
                            style = PaintingStyle.Fill
                        }
                    )
                    canvas.drawPath(trianglePoint, Paint().apply {
                        color = Color.White
                        pathEffect = PathEffect.cornerPathEffect(Margin.T.value.markerWithAzimutToPx(density))
                        style = PaintingStyle.Stroke
                        strokeWidth = 1f.markerWithAzimutToPx(density)
                    })
                }
            }
        }

        // Drawn after the Canvas so the content covers the triangle's base.
        content()

    }
}

private fun Float.markerWithAzimutToDp(density: Float) = this.div(density).dp
private fun Float.markerWithAzimutToPx(density: Float) = this.times(density)

@Composable
@Preview
private fun PreviewClusterView() {
    // Three ids with one state each: the online arc covers 120 degrees from the top, Undefined
    // leaves a 120-degree gap, and the lost arc covers the last 120 degrees back to the top.
    val cluster = StaticCluster<BaseClusterItem>(LatLng(0.0, 0.0))

    // Minimal item whose only distinct value is its id, the field that ClusterView deduplicates
    // on.
    class DemoClusterItem(override val id: String) : BaseClusterItem {
        override fun getZIndex(): Float? = 0F
        override fun getSnippet(): String = ""
        override fun getTitle(): String = "x"
        override fun getPosition(): LatLng = LatLng(0.0, 0.0)
        override val angle: Double = 0.0
    }

    cluster.add(DemoClusterItem("1"))
    cluster.add(DemoClusterItem("2"))
    cluster.add(DemoClusterItem("3"))
    val map = mapOf(
        "1" to OnlineState.Undefined,
        "2" to OnlineState.Online,
        "3" to OnlineState.Lost,
    )
    ClusterView(modifier = Modifier.size(Size.L), map, cluster)

}

@Composable
@Preview
private fun PreviewMapItem() {
    Box(
        modifier = Modifier.size(Size.H),
        contentAlignment = Alignment.Center
    ) {
        // A 45-degree angle puts the arrow at the upper right; the content is empty, so only the
        // arrow shows.
        MarkerWithAzimut(angle = 45.0) {}
    }
}
