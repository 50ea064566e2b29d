/*
 * Draws the marker icons for a Google Maps cluster manager: single camera and point items, and
 * groups of three or more items. The map utility calls onBeforeClusterItemRendered and
 * onBeforeClusterRendered, and both paint bitmaps on a Canvas using sizes, colours and drawables
 * loaded at construction. Icon colours come from two id-keyed state maps, cameraStates and
 * pointStates, which callers fill through the setters before icons are built. updateItem redraws
 * one existing marker after its state changes. Paints and the two tinted drawables are shared
 * fields that each drawing call recolours before use.
 */
package com.pelrafen.an3.screens.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.pelrafen.an3.R
import com.pelrafen.an3.api.util.MapUtils
import com.pelrafen.an3.model.axxonnext.CameraState
import com.pelrafen.an3.utils.Colorify
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import timber.log.Timber
import kotlin.math.max

/**
 * Cluster items must be BaseClusterItem; createDescriptor branches on whether each one is a
 * CameraClusterItem or a PointClusterItem.
 */
class IconRenderer(private val context: Context, val map: GoogleMap, clusterManager: ClusterManager<BaseClusterItem>) : DefaultClusterRenderer<BaseClusterItem>(context, map, clusterManager), GoogleMap.OnCameraMoveListener {

    private val resources = context.resources
    /**
     * Pixel sizes are truncated to Int. iconSize is the side of cluster bitmaps and of the point
     * icon circle; iconRadius is half the side of camera bitmaps and the diameter of a cluster's
     * white centre.
     */
    private val iconSize = resources.getDimension(R.dimen.size_ms).toInt()
    private val iconRadius = resources.getDimension(R.dimen.size_s).toInt()
    private val clusterTextSize = resources.getDimension(R.dimen.text_size_map_cluster)
    private val itemTextSize = resources.getDimension(R.dimen.text_size_map_item)
    private val circlePaint = Paint()
    private val arcPaint = Paint()
    private val innerCirclePaint = Paint()
    private val outlinePaint = Paint()
    private val clusterTextPaint = Paint()
    /**
     * This is a var because the init block replaces it with a copy of clusterTextPaint, so item
     * labels share its centre alignment, fake bold and black colour but use itemTextSize.
     */
    private var itemTextPaint = Paint()
    private val sectorPaint = Paint()
    private val borderWidth = resources.getDimension(R.dimen.margin_t).toInt()
    private val labelPadding = resources.getDimension(R.dimen.margin_s).toInt()
    private val labelExtraWidth = resources.getDimension(R.dimen.margin_m).toInt()
    private val onlineColor = resources.getColor(R.color.green_A400)
    private val offlineColor = resources.getColor(R.color.grey_400)
    private val lostColor = resources.getColor(R.color.red_500)
    private val defaultColor = resources.getColor(R.color.grey_800)
    /**
     * Each drawable is wrapped once and reused for every camera icon. createDescriptor sets the
     * tint on each call, so these shared drawables carry whatever tint the last drawn camera
     * needed.
     */
    private val cameraIcon = DrawableCompat.wrap(resources.getDrawable(R.drawable.ic_round_videocam_24px))
    private val sectorIcon = DrawableCompat.wrap(resources.getDrawable(R.drawable.map_camera_view_sector_out))
    /**
     * Keyed by item id. The setters only merge with putAll or put, and nothing here removes an
     * entry, so a state stays until it is replaced.
     */
    private val cameraStates = HashMap<String, CameraState.State>()
    private val pointStates = HashMap<String, String>()

    init {
        val circleRadius = resources.getDimension(R.dimen.size_s)
        val clusterArcStrokeWidth = resources.getDimension(R.dimen.margin_l)
        val backgroundColor = resources.getColor(R.color.grey_200)
        val innerCircleColor = resources.getColor(android.R.color.white)
        val outlineColor = resources.getColor(android.R.color.black)

        circlePaint.isAntiAlias = true
        arcPaint.isAntiAlias = true
        innerCirclePaint.isAntiAlias = true
        outlinePaint.isAntiAlias = true
        clusterTextPaint.isAntiAlias = true
        sectorPaint.isAntiAlias = true

        // The light circlePaint background is both the unlit face of a cluster and the inner disc
        // of camera icons.
        circlePaint.color = backgroundColor
        innerCirclePaint.color = innerCircleColor
        outlinePaint.color = outlineColor
        sectorPaint.color = defaultColor

        outlinePaint.strokeWidth = borderWidth.toFloat()

        clusterTextPaint.textAlign = Paint.Align.CENTER
        clusterTextPaint.color = outlineColor
        clusterTextPaint.isFakeBoldText = true
        clusterTextPaint.textSize = clusterTextSize
        clusterTextPaint.strokeWidth = 1f

        itemTextPaint = Paint(clusterTextPaint).apply { textSize = itemTextSize }

        resources.getDrawable(R.drawable.map_camera_view_sector)

        val maxZoom = map.maxZoomLevel
    }

    override fun shouldRenderAsCluster(cluster: Cluster<BaseClusterItem>): Boolean {
        // Groups of one or two items are drawn as their individual icons; three or more become one
        // count badge.
        return cluster.size >= 3
    }

    override fun onBeforeClusterItemRendered(item: BaseClusterItem, markerOptions: MarkerOptions) {
        val descriptor = createDescriptor(item)

        markerOptions.title(item.title)
        // Centres the bitmap on the item's position. For point items that centre lies between the
        // circle and the name label, since the bitmap holds both.
        markerOptions.anchor(.5f, .5f)
        markerOptions.icon(descriptor)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<BaseClusterItem>, markerOptions: MarkerOptions) {
        val circleBounds = RectF(0f, 0f, iconSize.toFloat(), iconSize.toFloat())
        // Inset by borderWidth on each side, so filling it over the full black oval leaves a black
        // ring borderWidth thick.
        val innerCircleRect = RectF(borderWidth.toFloat(), borderWidth.toFloat(), iconSize - borderWidth.toFloat(), iconSize - borderWidth.toFloat())
        // A centred square of side iconRadius, computed with integer division; for example,
        // iconSize 48 and iconRadius 24 give 12..36.
        val circleBoundsInner = RectF(((iconSize - iconRadius) / 2).toFloat(), ((iconSize - iconRadius) / 2).toFloat(), ((iconSize + iconRadius) / 2).toFloat(), ((iconSize + iconRadius) / 2).toFloat())
        val innerCircleRectInner = RectF(circleBoundsInner.left - borderWidth, circleBoundsInner.top - borderWidth, circleBoundsInner.right + borderWidth, circleBoundsInner.bottom + borderWidth)
        val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(Color.TRANSPARENT)
        canvas.drawOval(circleBounds, outlinePaint)
        canvas.drawOval(innerCircleRect, circlePaint)

        // Online cameras fill clockwise from the top, lost cameras fill the remaining sector up to the top
        val total = cluster.size.toFloat()
        // Items with no entry in cameraStates still count toward total but never get an arc, so
        // their share of the ring stays background grey.
        val drawnItems = cluster.items.filter { cameraStates.containsKey(it.id) }
        var classColoredCount = drawnItems.map { cameraStates[it.id] }.filter { it == CameraState.State.Online }.size.toFloat()

        if (classColoredCount > 0) {
            arcPaint.color = onlineColor

            // Pie wedge from the top (-90 degrees) sweeping online/total of the circle; for
            // example, 2 online out of 4 sweeps 180 degrees down the right side.
            canvas.drawArc(innerCircleRect, -90f, classColoredCount * 360f / total, true, arcPaint)
        }
        classColoredCount = drawnItems.map { cameraStates[it.id] }.filter { it == CameraState.State.Lost }.size.toFloat()
        if (classColoredCount > 0) {
            arcPaint.color = lostColor
            // The start angle is chosen so the wedge ends exactly at the top (270 degrees). With 4
            // items and 1 lost, angle = 360*3/4 - 90 = 180 and sweep = 270 - 180 = 90, covering
            // the last quarter. Each item has one state, so online plus lost never exceeds total
            // and the wedges do not overlap.
            val angle = 360f * (total - classColoredCount) / total - 90
            canvas.drawArc(innerCircleRect, angle, 270f - angle, true, arcPaint)
        }
        // The white disc covers the wedge centres, turning the pies into a ring and giving the
        // count a plain background.
        canvas.drawOval(circleBoundsInner, innerCirclePaint)
        val text = cluster.size.toString()
        // Text is drawn by its baseline; adding a third of the text size moves it down so the
        // digits sit roughly centred.
        canvas.drawText(text, innerCircleRect.centerX(), innerCircleRect.centerY() + clusterTextSize * 0.33f, clusterTextPaint)
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
    }

    override fun onCameraMove() {
        val zoom = map.cameraPosition.zoom
    }

    fun setCameraStates(states: Map<String, CameraState.State>) {
        // Merges into the existing map; ids absent from states keep their old value.
        cameraStates.putAll(states)
    }

    fun setPointState(id: String, state: String) {
        pointStates[id] = state
    }


    fun setPointStates(states: Map<String, String>) {
        pointStates.putAll(states)
    }


    fun updateItem(clusterItem: BaseClusterItem) {
        // The icon is rebuilt from the current state maps, so call this after updating the item's
        // state. An item grouped in a cluster has no marker of its own; its cluster's icon reads
        // the states when it is drawn.
        getMarker(clusterItem)?.setIcon(createDescriptor(clusterItem))
    }


    /**
     * updateItem and onBeforeClusterItemRendered share this one drawing path, and it reads the
     * state maps at call time.
     */
    fun createDescriptor(item: BaseClusterItem): BitmapDescriptor {
        val bitmap: Bitmap? = if (item is CameraClusterItem) {
            // The bitmap side is 2*iconRadius so the rotated sector can fill it while the disc
            // uses only the middle half.
            val size = iconRadius * 2
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val hasState = cameraStates.containsKey(item.id)
            val state: CameraState.State? = cameraStates[item.id]

            Timber.d("feix draw camera state: $state of ${item.id}")

            // An id without an entry and a state other than these three both fall back to
            // defaultColor.
            val color = if (hasState && state == CameraState.State.Lost) {
                lostColor
            } else if (hasState && state == CameraState.State.Offline) {
                offlineColor
            } else if (hasState && state == CameraState.State.Online) {
                onlineColor
            } else {
                defaultColor
            }

            // arcPaint is recoloured here too, but onBeforeClusterRendered sets its colour again
            // before each arc, so this does not carry into clusters.
            arcPaint.setColor(color)
            sectorPaint.setColor(color)

            DrawableCompat.setTint(sectorIcon, color)
            DrawableCompat.setTint(cameraIcon, color)

            val fullRectF = RectF(0f, 0f, iconRadius * 2f, iconRadius * 2f)
            val massiveRect = RectF(fullRectF)
            // Rings run from the outside in: massiveRect (diameter iconRadius, state colour),
            // largeRectF one borderWidth in (background), and smallRectF another borderWidth in,
            // which bounds the camera glyph. For example, iconRadius 24 and borderWidth 2 give a
            // 48 px bitmap with discs of 24, 20 and 16 px.
            massiveRect.inset(iconRadius * 0.5f, iconRadius * 0.5f)
            val largeRectF = RectF(massiveRect)
            largeRectF.inset(borderWidth.toFloat(), borderWidth.toFloat())
            val smallRectF = RectF(largeRectF)
            smallRectF.inset(borderWidth.toFloat(), borderWidth.toFloat())
            // An angle of exactly 0.0 draws no view sector. Any other value rotates the canvas
            // about the bitmap centre, so the sector drawable, sized to the whole bitmap, points
            // that way.
            if (item.angle != 0.0) {
                val angle = item.angle.toFloat()
                val center = iconRadius.toFloat()
                canvas.rotate(angle, center, center)
                val rect = Rect()
                fullRectF.roundOut(rect)
                sectorIcon.bounds = rect
                sectorIcon.draw(canvas)

                // Undoing the rotation keeps the discs and the camera glyph upright.
                canvas.rotate(-angle, iconRadius.toFloat(), iconRadius.toFloat())
            }
            canvas.drawOval(massiveRect, sectorPaint)
            canvas.drawOval(largeRectF, circlePaint)

            val res = Rect()
            smallRectF.roundOut(res)
            cameraIcon.bounds = res
            cameraIcon.draw(canvas)

            bitmap
        } else if (item is PointClusterItem) {
            val id = item.id
            // A state containing none of the words below gets green and the plain icon for its id
            // prefix.
            val state = MapUtils.getOrDefault(pointStates, id, "")

            // The first matching substring wins. "alarmed" has to come before "armed" because it
            // contains "armed", and "disarmed", which contains it too, is not armed.
            val colorRes = when {
                state.contains("alarmed") || state.contains("cracked") || state.contains("failed") -> {
                    R.color.map_item_red
                }
                state.contains("armed") && !state.contains("disarmed") -> {
                    R.color.map_item_orange
                }
                // Reached only when no red or armed word matched, so a state with both "armed" and
                // "fire" is orange.
                state.contains("fire") -> {
                    R.color.map_item_yellow
                }
                state.contains("disabled") || state.contains("disconnected") -> {
                    R.color.map_item_grey
                }
                else -> {
                    R.color.map_item_green
                }
            }

            val color = resources.getColor(colorRes)

            // The icon is picked by id prefix, tested in this order, then by substrings of the
            // state. In this branch "recording" outranks everything, and "disconnected" precedes
            // "connected" because it contains it.
            val iconRes = if (id.startsWith("CAM")) {
                Timber.i("draw camera $id state: $state")
                when {
                    state.contains("recording") -> R.drawable.web2_cam_rec
                    state.contains("disconnected") -> R.drawable.web2_cam_disabled
                    state.contains("connected") -> R.drawable.web2_cam_connected
                    state.contains("disabled") -> R.drawable.web2_cam_disabled
                    else -> R.drawable.web2_cam
                }
            } else if (id.startsWith("MACRO")) {
                if (state.contains("disabled")) R.drawable.web2_macro_disabled else R.drawable.web2_macro_normal
            } else if (id.startsWith("GRAY")) {
                // "disconnected" precedes "connected" here for the same containment reason.
                when {
                    state.contains("disconnected") -> R.drawable.web2_gray_disconnected
                    state.contains("connected") -> R.drawable.web2_gray_connected
                    state.contains("disabled") -> R.drawable.web2_gray_disabled
                    state.contains("confirmed") -> R.drawable.web2_gray_confirmed
                    else -> R.drawable.web2_gray
                }
            } else if (id.startsWith("GRELE")) {
                when {
                    // "disconnected" is checked before "on" because it contains "on".
                    state.contains("disconnected") -> R.drawable.web2_grele_disconnected
                    state.contains("on") -> R.drawable.web2_grele_on
                    state.contains("disabled") -> R.drawable.web2_grele_disabled
                    else -> R.drawable.web2_grele
                }
            } else if (id.startsWith("ORION_PRO")) {
                // Strips the first "ORION_PRO_" so the device type is tested from its start; for
                // example, "ORION_PRO_RELAY_UO_4S_1" becomes "RELAY_UO_4S_1".
                val deviceId = id.replaceFirst("ORION_PRO_", "")
                if (deviceId.startsWith("ZONE_S2000_KDL") || deviceId.startsWith("ZONE_SIGNAL_20") || deviceId.startsWith("ZONE_UO_4S")) {
                    when {
                        // "alarmed" and "disarmed" are checked before "armed" because they
                        // contain "armed".
                        state.contains("alarmed") -> R.drawable.web2_orion_pro_zone_alarmed
                        state.contains("disarmed") -> R.drawable.web2_orion_pro_zone_disarmed
                        state.contains("armed") -> R.drawable.web2_orion_pro_zone_armed
                        state.contains("disabled") -> R.drawable.web2_orion_pro_zone_disabled
                        state.contains("failed") -> R.drawable.web2_orion_pro_zone_failed
                        state.contains("fire") -> R.drawable.web2_orion_pro_zone_fire
                        state.contains("unknown") -> R.drawable.web2_orion_pro_zone_unknown
                        else -> R.drawable.web2_orion_pro_zone
                    }
                } else if (deviceId.startsWith("RELAY_S2000_SP1") || deviceId.startsWith("RELAY_SIGNAL_20") || deviceId.startsWith("RELAY_UO_4S")) {
                    when {
                        state.contains("disabled") -> R.drawable.web2_orion_pro_relay_disabled
                        state.contains("failed") -> R.drawable.web2_orion_pro_relay_failed
                        state.contains("normal") -> R.drawable.web2_orion_pro_relay_normal
                        else -> R.drawable.web2_orion_pro_relay
                    }
                } else if (deviceId.startsWith("PART")) {
                    // PART, PULT and READER devices each get one fixed icon, whatever their state.
                    R.drawable.web2_orion_pro_part_disarmed
                } else if (deviceId.startsWith("PULT")) {
                    R.drawable.web2_orion_pro_pult_unknown
                } else if (deviceId.startsWith("READER")) {
                    R.drawable.web2_orion_pro_reader_s2000_kdl_unknown
                } else {
                    R.drawable.web2_orion_pro_unknown
                }
            } else {
                R.drawable.web2_obj
            }
            // getDrawable may return null; the glyph is then skipped, but the circles and label
            // are still drawn.
            val icon = ContextCompat.getDrawable(context, iconRes)
            val itemNameWidth = itemTextPaint.measureText(item.name)
            val iconWidth = iconSize

            // The width fits the wider of the name and the icon, plus labelExtraWidth; the height
            // stacks the icon, one line of text and two paddings. With iconSize 48, a 100 px name,
            // labelExtraWidth 16, text 12 and labelPadding 8, this gives a 116 by 76 bitmap with
            // the circle centred at x 58.
            val totalBoundsWidth = max(itemNameWidth, iconWidth.toFloat()) + labelExtraWidth
            val totalBoundsHeight = iconSize + itemTextSize.toFloat() + labelPadding * 2

            val bitmap = Bitmap.createBitmap(totalBoundsWidth.toInt(), totalBoundsHeight.toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val outlinePaint = Paint()

            // Two concentric discs are drawn: first a full-size one in the colour passed through
            // Colorify.setA, then the plain colour inset by labelPadding, leaving an outer ring of
            // the first shade.
            outlinePaint.color = Colorify.setA(color, 0.67f)
            canvas.drawCircle(totalBoundsWidth / 2, iconWidth / 2f, iconWidth / 2f, outlinePaint)


            outlinePaint.color = color
            canvas.drawCircle(totalBoundsWidth / 2, iconWidth / 2f, iconWidth / 2f - labelPadding, outlinePaint)

            val bounds = Rect(0, 0, iconWidth, iconWidth)
            // A square of side iconSize is moved to the horizontal centre, then inset so the glyph
            // fits inside the inner disc.
            bounds.offset(((totalBoundsWidth - iconWidth) / 2).toInt(), 0)
            bounds.inset(labelPadding, labelPadding)

            icon?.bounds = bounds
            icon?.draw(canvas)

            outlinePaint.color = Colorify.setA(color, s = 0.67f)
            // The label background spans the full width and the bottom itemTextSize + labelPadding
            // pixels, with corners rounded by labelPadding.
            canvas.drawRoundRect(RectF(0f, totalBoundsHeight - itemTextSize - labelPadding, totalBoundsWidth, totalBoundsHeight), labelPadding.toFloat(), labelPadding.toFloat(), outlinePaint)


            // The baseline sits 1.2 paddings above the bottom, inside the label strip;
            // itemTextPaint centres the text horizontally.
            canvas.drawText(item.name, totalBoundsWidth / 2, totalBoundsHeight - labelPadding * 1.2f, itemTextPaint)

            bitmap
        } else {
            // Any other item type gets a 1x1 bitmap with nothing drawn on it, so its marker shows
            // no visible icon.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        return bitmap?.let { BitmapDescriptorFactory.fromBitmap(it) }!!
    }

}
