/*
 * Draws a horizontal time ruler and turns touch gestures on it into time and zoom changes. Each
 * frame is painted back to front: archive coverage, recorded intervals, loading stripes, the event
 * bar, ticks and labels, the export interval with its drag handles, timestamp marks and the
 * cursor. Gesture methods are called from outside the view. They map screen x to time through the
 * shared `visible` interval and `bounds`, and report every change through `RulerInteraction`.
 * `bounds` is set only in `onLayout`, and `setTime` moves the window only once
 * `setVisibleInterval` has supplied a non-empty interval, so callers should provide a visible
 * interval before moving the time.
 */
package com.pelrafen.an4.ui.camera.views

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.animation.LayoutTransition
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.format.DateFormat
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.Scroller
import androidx.annotation.ColorInt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import com.pelrafen.an4.R
import com.pelrafen.an4.ui.camera.RulerInteraction
import com.pelrafen.an4.ui.utils.SimpleAnimatorListener
import com.pelrafen.api.common.ThresholdLevel
import com.pelrafen.model.archive.TimeInterval
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sign
import timber.log.Timber

/**
 * The view holds the current cursor time and the time window it shows, and sends each change to
 * `interaction`. Child views, if any, are drawn above every custom layer because `dispatchDraw`
 * calls super last.
 */
class Ruler(context: Context, val interaction: RulerInteraction) : FrameLayout(context) {
    /**
     * These four colours start as Compose defaults converted to ARGB, and `setColors` replaces
     * them. They are read while drawing, not kept inside one `Paint`, because several layers share
     * `paintLoading` and set its colour just before each draw.
     */
    @ColorInt
    private var color_interval: Int = Color.Green.toArgb()

    @ColorInt
    private var color_progress_1: Int = Color.LightGray.toArgb()

    @ColorInt
    private var color_progress_2: Int = Color.DarkGray.toArgb()

    @ColorInt
    private var color_background: Int = Color.Gray.toArgb()
    /**
     * This is a getter, so every access reads the resources of the current context.
     */
    private val res: Resources
        get() = context.resources
    /**
     * The shadow and chevron drawables are nullable as `ResourcesCompat` returns them.
     * `drawCursor` and the export handles skip a null one through safe calls.
     */
    private val shadowTopDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources, R.drawable.shadow_top, context.theme)
    private val shadowBotDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources, R.drawable.shadow_bottom, context.theme)
    private val shadowLefDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources, R.drawable.shadow_left, context.theme)
    private val shadowRigDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources,R.drawable.shadow_right,context.theme)
    /**
     * The cast throws `ClassCastException` at construction if the resource does not inflate to a
     * `LayerDrawable`.
     */
    private val cursorDrawable: LayerDrawable =
        ResourcesCompat.getDrawable(resources, R.drawable.cursor_marker_5, context.theme) as LayerDrawable
    private val chevronRightDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources, R.drawable.ic_round_keyboard_arrow_right_24px, context.theme)
    private val chevronLeftDrawable: Drawable? =
        ResourcesCompat.getDrawable(resources, R.drawable.ic_round_keyboard_arrow_left_24px, context.theme)

    /**
     * This is the view's own copy of the marks. `setTimestampMarks` refills it and `drawMarks`
     * reads it on every frame.
     */
    private val timestampMarks: MutableList<Long> = mutableListOf()

    /**
     * `size_1` is one density-independent pixel in pixels. It is used as the stroke width of the
     * major ticks and the cursor.
     */
    private val size_1: Float = res.displayMetrics.density
    private val size_t: Float = res.getDimensionPixelSize(R.dimen.margin_t).toFloat()
    private val size_s: Float = res.getDimensionPixelSize(R.dimen.margin_s).toFloat()
    private val size_m: Float = res.getDimensionPixelSize(R.dimen.margin_m).toFloat()
    private val size_l: Float = res.getDimensionPixelSize(R.dimen.margin_l).toFloat()
    /**
     * Only a third of this sum is used, as the height of the minor ticks.
     */
    private val size_lx: Float = size_l + size_m
    private var size_labels_font = size_m + size_t
    /**
     * This is the smallest pixel gap allowed between minor ticks. It is also the default pixel
     * width that `getMinVisibleInterval` converts to milliseconds.
     */
    private var size_ruler_min_distance = size_t + size_s
    private var size_shadow = size_s
    private var size_chevron = size_shadow + size_m
    private var size_corner = size_m
    /**
     * The height is 46 dp, and `onMeasure` forces it exactly.
     */
    private var viewHeight = (46 * resources.displayMetrics.density)
    /**
     * This is the height of the coloured band. It leaves one shadow thickness above and one below
     * within the view's height.
     */
    private var size_ruler_h = viewHeight - size_shadow * 2
    // вычисляется в initSizes после раскладки
    private var baseline = 0f
    /**
     * This is the level used for labels and ticks. Only `setLevel` changes it, and it is called
     * from `calculateVisiblityLevel`.
     */
    private var level = ThresholdLevel.Second
    /**
     * These intervals are changed in place through `set`, so the object passed to
     * `onVisibleIntervalChanged` is the same live instance every time.
     */
    private val archive = TimeInterval.empty()
    private val visible = TimeInterval.empty()
    private val loading = TimeInterval.empty()
    private var paintBgTransparent = Paint()
    private var paintBg = Paint()
    private var paintInterval = Paint()
    private var paintEvent = Paint()
    private var paintRuler = Paint()
    private var paintCursor = Paint()
    private var paintLabels = Paint()
    private var paintLoading = Paint()
    private val bounds = Rect()
    private var time: Long = 0
    /**
     * `setIntervals` replaces this by reference. The list is filtered against `visible` on each
     * draw.
     */
    private var intervals: List<TimeInterval> = LinkedList()
    /**
     * These four tables are indexed by `ThresholdLevel.value` and filled in `initStrings`. Lookups
     * unwrap them with `!!`.
     */
    private val levelNames = arrayOfNulls<String>(ThresholdLevel.entries.size)
    private val levelFormatsShort = arrayOfNulls<String>(ThresholdLevel.entries.size)
    private val levelFormatsLong = arrayOfNulls<String>(ThresholdLevel.entries.size)
    private val levelFormatsNumber = arrayOfNulls<String>(ThresholdLevel.entries.size)
    /**
     * This animator runs from 0 to 1 on every cycle. Its fraction sets how far the loading stripes
     * are shifted.
     */
    private val progressAnimator = ValueAnimator.ofFloat(0f, 1f)
    /**
     * This flag flips on each repeat. Together with the shifted first stripe, it makes the stripe
     * pattern continue where the previous cycle ended.
     */
    private var progressAnimationDrawingFlag = false
    private var stripeColorFlag = false
    /**
     * This is the width in pixels of one loading stripe.
     */
    private var loadAnimationAtom: Float = size_corner
    private var progressAnimFraction = 0f
    private val exportInterval = TimeInterval.empty()
    private val imagedInterval = TimeInterval.empty()
    private val eventInterval = TimeInterval.empty()
    private var isFling = false
    private var flingDirection = 0f
    /**
     * This holds the scroller's last absolute x. `computeScroll` subtracts it to get the per-frame
     * distance.
     */
    private var lastFling: Int = 0
    private var scroller = Scroller(context)
    private lateinit var zoomAnimator: ValueAnimator
    private val zoomAnimatorListener = ZoomAnimatorListener()
    private lateinit var scrollAnimator: ValueAnimator
    private val scrollAnimatorListener = IntervalAnimatorListener()
    /**
     * Export interval limits: 3 000 ms at least and 3 600 000 ms at most, enforced by
     * `setExportIntervalEdge`.
     */
    private val minExportIntervalLengthMs: Int = 3000
    private val maxExportIntervalLengthMs: Int = 3600_000
    /**
     * This is the width of the touch zone just outside each edge of the export interval, tested in
     * `onDown`.
     */
    private val clickAreaW = resources.getDimension(R.dimen.margin_l)
    /**
     * `onDown` picks the edge and `onScroll` reads it. It stays NONE unless the touch started
     * inside a handle zone.
     */
    private var dragExportIntervalEdge = ExportIntervalEdge.NONE
    /**
     * `onScale` clears this flag so that the end of a pinch is not taken as a fling. `onDown` sets
     * it again.
     */
    private var canFling = true

    enum class ExportIntervalEdge {
        NONE, BEGIN, END
    }

    /**
     * `onScale` rejects any zoom that would make the visible interval shorter than this many
     * milliseconds.
     */
    private val MIN_VISIBLE_INTERVAL = 10000
    private val zoomBtnKoef = 1.2f

    /**
     * `initAnimations` creates the lateinit zoom and scroll animators, so it must run before any
     * gesture or zoom call reaches them.
     */
    init {
        initDrawing()
        initStrings()
        initAnimations()
    }

    /**
     * Any running zoom is cancelled before the listener is reset. Otherwise frames from the old
     * run would add steps measured against the new `lastFraction`.
     */
    private fun animatedZoom(duration: Float, koef: Float, focusTime: Long) {
        zoomAnimator.cancel()
        zoomAnimator.setFloatValues(0f, 1f)
        zoomAnimator.setDuration(duration.toLong())
        zoomAnimatorListener.init(koef, focusTime)
        zoomAnimator.start()
    }

    /**
     * This turns animation progress into scale steps. Each frame applies |value − lastFraction| ×
     * koef. The values run from 0 to 1, so the steps add up to koef in total. For example, with
     * koef −0.3 and frames at 0.4 then 1.0, the steps are −0.12 and −0.18.
     */
    inner class ZoomAnimatorListener : AnimatorUpdateListener {
        private var lastFraction = 0.0f
        private var focusTime: Long = 0
        private var koef = 0.0f
        fun init(koef: Float, focusTime: Long) {
            this.focusTime = focusTime
            this.koef = koef
            this.lastFraction = 0.0f
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            val d = abs(value - lastFraction) * koef
            onScale(d.toDouble(), focusTime)
            lastFraction = value
        }
    }

    // изменяем видимый интервал
    inner class ScrollAnimatorListener : AnimatorUpdateListener {
        /**
         * This treats the animated value as the new start of `visible` and keeps the current
         * length. It reports each step to `interaction`.
         */
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            visible.set(value.toLong(), value.toLong() + visible.length)
            Timber.d("visibleInterval: $visible")
            interaction.onVisibleIntervalChanged(visible)
        }
    }

    /**
     * This moves the cursor by `delta` spread over the animation. For example, with delta 10 000
     * ms a frame going from 0.25 to 0.5 adds 2 500 ms. Each step is rounded to whole milliseconds,
     * so the total can differ from delta by a few milliseconds.
     */
    inner class IntervalAnimatorListener : AnimatorUpdateListener {
        private var delta: Long = 0
        private var lastFraction = 0f

        fun init(delta: Long) {
            Timber.d("init: ${delta / 1000}")
            this.delta = delta
            this.lastFraction = 0f
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Float
            val change = (delta * abs(value - lastFraction)).roundToLong()
            // Steps are sent with enforce false. The scroll animator's end listener sends the
            // final time with enforce true.
            setTimeInternal(time + change, false)
            lastFraction = value
        }
    }

    /**
     * This picks the first level, going up from Second, whose unit is longer than the time
     * `size_ruler_min_distance` pixels cover. For example, if those pixels cover 1 200 ms and a
     * level's unit is 1 000 ms, that level is passed over. If no level qualifies, the loop ends on
     * Century.
     */
    private fun calculateVisiblityLevel() {
        if (visible.isEmpty()) {
            return
        }
        var newVisibleLevel: ThresholdLevel = ThresholdLevel.Second
        for (l in ThresholdLevel.Second.value..ThresholdLevel.Century.value) {
            val curLevel = ThresholdLevel.entries[l]
            val timeRange: Long = getTimeUnitLengthForLevel(curLevel, time)
            newVisibleLevel = curLevel

            if (getMinVisibleInterval() < timeRange) {
                break
            }
        }
        // `interaction` is told only when the level really changes.
        if (newVisibleLevel != level) {
            Timber.i("visible level changed to $newVisibleLevel")
            setLevel(newVisibleLevel)
            interaction.onVisibleLevelChanged(level)
        }
    }

    /**
     * In edit mode the cursor sits at the centre, because no visible interval exists there. Each
     * shadow is `size_m` wide on one side of the cursor, and the cursor marker is 2×`size_t` wide.
     */
    private fun drawCursor(canvas: Canvas) {

        val cX = if (isInEditMode) (bounds.width() / 2.0f) else timeToScreen(time)
        if (shadowLefDrawable != null) {
            shadowLefDrawable.setBounds(
                (cX - size_m).toInt(), bounds.top, cX.toInt(), bounds.bottom
            )
        }
        shadowLefDrawable?.draw(canvas)
        if (shadowRigDrawable != null) {
            shadowRigDrawable.setBounds(
                cX.toInt(), bounds.top, (cX + size_m).toInt(), bounds.bottom
            )
        }
        shadowRigDrawable?.draw(canvas)
        val rect = Rect(
            (cX - size_t).roundToInt(),
            bounds.top,
            (cX + size_t).roundToInt(),
            bounds.bottom
        )
        cursorDrawable.setBounds(rect)
        cursorDrawable.draw(canvas)
    }

    /**
     * The right end is pushed out to at least the minimum visible interval, so a very short or
     * instant event still shows as a bar.
     */
    private fun drawEventInterval(canvas: Canvas?, interval: TimeInterval) {
        val y = bounds.top + size_m
        val rect = RectF(
            timeToScreen(interval.begin),
            y + size_m,
            timeToScreen(interval.end.coerceAtLeast(interval.begin + getMinVisibleInterval())),
            y
        )
        canvas?.drawRoundRect(rect, size_corner, size_corner, paintEvent)
    }

    /**
     * The band runs from `fromY` up by `size_ruler_h` − 1. An interval narrower than 2×`size_s` is
     * widened around its centre, so a 1 px interval at x=100 with `size_s` 8 becomes 92..108.
     */
    private fun drawInterval(
        canvas: Canvas?,
        interval: TimeInterval,
        fromY: Float,
        size_ruler_h: Float,
        @ColorInt color: Int,
    ) {
        if (isInEditMode) {
            return
        }
        canvas?.run {
            val r = RectF(
                timeToScreen(interval.begin),
                fromY - size_ruler_h + 1,
                timeToScreen(interval.end),
                fromY
            )
            if (r.width() < size_s * 2) {
                r.left = r.centerX() - size_s
                r.right = r.centerX() + size_s
            }
            // ограничиваем интервал границами view
            r.left = max(bounds.left.toFloat(), min(r.left, bounds.right.toFloat()))
            // An interval lying wholly off screen collapses to zero width at the nearest edge, so
            // nothing visible is drawn for it.
            r.right = max(bounds.left.toFloat(), min(r.right, bounds.right.toFloat()))
            paintInterval.color = color
            // Alpha is set after the colour because assigning a colour also replaces the paint's
            // alpha.
            paintInterval.alpha = 225
            drawRect(r, paintInterval)
        }
    }

    /**
     * This draws a dimmed surface outside the export interval, a rounded handle with a chevron on
     * each side, frame bars above and below, and an outline. The emptiness check reads the
     * `exportInterval` field, while the geometry comes from the `interval` parameter.
     */
    private fun drawIntervalExport(
        canvas: Canvas?, interval: TimeInterval, fromY: Float, size_ruler_h: Float
    ) {
        if (isInEditMode) return
        if (canvas != null) {
            if (!exportInterval.isEmpty()) {
                val indicator = RectF(
                    timeToScreen(interval.begin),
                    fromY - size_ruler_h + resources.displayMetrics.density,
                    timeToScreen(interval.end),
                    fromY - resources.displayMetrics.density
                )

                if (indicator.width() < size_s * 2) {
                    indicator.left = indicator.centerX() - size_s
                    indicator.right = indicator.centerX() + size_s
                }

                // Edges may lie up to 5% of the width outside the view. For example, with a width
                // of 1 000 the range is −50..1050, so a handle for an off-screen edge stays just
                // out of sight instead of sticking at the border.
                val border = bounds.width() * 0.05F
                indicator.left = indicator.left.coerceIn(bounds.left - border, bounds.right + border)
                indicator.right = indicator.right.coerceIn(bounds.left - border, bounds.right + border)

                val beforeR = RectF(
                    bounds.left.toFloat(), bounds.top + size_s, indicator.left, bounds.bottom - size_s
                )
                val afterR = RectF(
                    indicator.right, bounds.top + size_s, bounds.right.toFloat(), bounds.bottom - size_s
                )

                canvas.drawRect(beforeR, paintBgTransparent)
                canvas.drawRect(afterR, paintBgTransparent)

                // Each handle is `size_l` wide and sits outside the interval, the same side where
                // `onDown` looks for a drag start.
                val leftEdge = RectF(
                    indicator.left - size_l,
                    bounds.top.toFloat(),
                    indicator.left,
                    bounds.bottom.toFloat()
                )
                canvas.drawRoundRect(leftEdge, size_corner, size_corner, paintBg)

                val chevronLeftRect =
                    RectF(
                        leftEdge.centerX() - size_chevron,
                        leftEdge.centerY() - size_chevron,
                        leftEdge.centerX() + size_chevron,
                        leftEdge.centerY() + size_chevron,
                    )
                chevronLeftDrawable?.run {
                    val rect = Rect()
                    chevronLeftRect.roundOut(rect)
                    bounds = rect
                }
                chevronLeftDrawable?.draw(canvas)

                val rightEdge = RectF(
                    indicator.right,
                    bounds.top.toFloat(),
                    indicator.right + size_l,
                    bounds.bottom.toFloat()
                )
                canvas.drawRoundRect(rightEdge, size_corner, size_corner, paintBg)

                val chevronRightRect =
                    RectF(
                        rightEdge.centerX() - size_chevron,
                        rightEdge.centerY() - size_chevron,
                        rightEdge.centerX() + size_chevron,
                        rightEdge.centerY() + size_chevron,
                    )
                chevronRightDrawable?.run {
                    val rect = Rect()
                    chevronRightRect.roundOut(rect)
                    bounds = rect
                }
                chevronRightDrawable?.draw(canvas)


                // The bars above and below the indicator extend `size_m` past each edge, joining
                // the two handles into one frame.
                RectF(
                    indicator.left - size_m,
                    bounds.top.toFloat(),
                    indicator.right + size_m,
                    indicator.top
                ).apply {
                    val rect = Rect()
                    roundOut(rect)
                    canvas.drawRect(rect, paintBg)
                }

                RectF(
                    indicator.left - size_m,
                    indicator.bottom,
                    indicator.right + size_m,
                    bounds.bottom.toFloat()
                ).apply {
                    val rect = Rect()
                    roundOut(rect)
                    canvas.drawRect(rect, paintBg)
                }


                // `paintRuler` has STROKE style, so both the outer rounded rectangle and the
                // indicator are drawn as outlines. Its width is whatever `drawRuler` last set,
                // which runs earlier in `dispatchDraw`.
                canvas.drawRoundRect(
                    RectF(
                        indicator.left - size_l, bounds.top + 1f, indicator.right + size_l, bounds.bottom - 1f
                    ), size_corner, size_corner, paintRuler
                )
                canvas.drawRect(indicator, paintRuler)
            }
        }
    }

    private fun drawIntervals(canvas: Canvas, baseline: Float) {
        // затемняем не архивные части ruler
        val begin = timeToScreen(archive.begin).coerceIn(bounds.left.toFloat(), bounds.right.toFloat())
        // The archive range, clamped to the view, is covered with the translucent surface.
        // Whatever lies outside it gets `color_background` at alpha 32.
        val end = timeToScreen(archive.end).coerceIn(bounds.left.toFloat(), bounds.right.toFloat())

        canvas.drawRect(RectF(begin, (bounds.top + size_s), end, (bounds.bottom - size_s)), paintBgTransparent)
        if (begin > bounds.left) {
            paintLoading.color = color_background
            paintLoading.alpha = 32
            canvas.drawRect(bounds.left.toFloat(), baseline - size_ruler_h, begin, baseline, paintLoading)
        }
        if (end < bounds.right) {
            paintLoading.color = color_background
            paintLoading.alpha = 32
            canvas.drawRect(end, baseline - size_ruler_h, bounds.right.toFloat(), baseline, paintLoading)
        }

        if (isInEditMode) {
            return
        }
        // рисуем видимые интервалы
        intervals.filter { visible.intersects(it) }.forEach {
            // Only intervals that intersect the visible window are drawn.
            drawInterval(canvas, it, baseline, size_ruler_h, color_interval)
        }
    }

    private fun drawMarks(canvas: Canvas, marks: List<Long>) {
        var time = marks.firstOrNull() ?: 0L
        // Marks closer than half the minimum visible interval to the last kept mark are dropped.
        // For example, with a threshold of 1 000 ms, marks 0, 600 and 1 500 keep 0 and 1 500.
        val minInterval = getMinVisibleInterval() / 2
        val filteredMarks = marks.filterIndexed { i, it ->
            // The first mark is kept; a later one only if it lies more than half the min-visible
            // interval from the previously kept mark, so marks that would overlap on screen are
            // not drawn twice.
            if (i == 0 || abs(time - it) > minInterval) {
                time = it
                return@filterIndexed true
            }
            false
        }
        filteredMarks.forEach {
            // Each mark is a small rounded rectangle `size_t` wide, starting at the mark's x near
            // the top of the band.
            val cX = timeToScreen(it)
            val cY = bounds.top + size_s + size_t
            canvas.drawRoundRect(
                RectF(
                    cX,
                    cY + size_s,
                    cX + size_t,
                    cY,
                ),
                size_corner, size_corner,
                paintBgTransparent,
            )
        }
    }

    /**
     * This draws alternating stripes over the part of `loading` inside `visible`. The first stripe
     * is fraction × atom wide, so the pattern slides one atom per cycle. For example, with an atom
     * of 16 px and fraction 0.5, the first stripe is 8 px.
     */
    private fun drawProgressbar(canvas: Canvas, baseline: Float) {
        if (!loading.intersects(visible)) return
        // A load shorter than the minimum visible interval is not drawn.
        if (loading.length < getMinVisibleInterval()) return

        val dr = loading.cutTo(visible)
        val start = timeToScreen(dr.begin)
        val end = timeToScreen(dr.end)

        // Each run starts with the colour chosen by the repeat flag, and `drawProgressbarFraction`
        // flips it for every stripe after that.
        var step = start
        val firstStep = progressAnimFraction * loadAnimationAtom
        stripeColorFlag = progressAnimationDrawingFlag
        drawProgressbarFraction(canvas, step, step + firstStep, baseline)
        step += firstStep

        // The loop stops two atoms before the end. One more full stripe follows, and then the last
        // stripe is cut to end exactly at `end`.
        while (step < end - 2 * loadAnimationAtom) {
            drawProgressbarFraction(canvas, step, step + loadAnimationAtom, baseline)
            step += loadAnimationAtom
        }
        drawProgressbarFraction(canvas, step, step + loadAnimationAtom, baseline)
        step += loadAnimationAtom
        drawProgressbarFraction(canvas, step, end, baseline)
    }

    private fun drawProgressbarFraction(canvas: Canvas, start: Float, end: Float, baseline: Float) {
        // Every call alternates between the two progress colours through stripeColorFlag. The alpha must
        // be set after the colour, because setting the colour replaces the alpha.
        paintLoading.color = if (stripeColorFlag) color_progress_1 else color_progress_2
        paintLoading.alpha = 128
        canvas.drawRect(start, baseline - size_ruler_h, end, baseline, paintLoading)
        stripeColorFlag = !stripeColorFlag
    }

    /**
     * This draws major ticks with labels, minor ticks, the band shadows and the level name. Labels
     * are dropped where they do not fit.
     */
    private fun drawRuler(canvas: Canvas, baseline: Float) {

        if (isInEditMode) {
            return
        }
        // для разметки используем уровень не выше года
        val level = ThresholdLevel.entries[min(this.level.value, ThresholdLevel.Year.value)]
        val unit: Long = getTimeUnitLengthForLevel(level, visible.center)
        // This is the screen x of one unit past `visible.begin`. When `bounds.left` is zero, it
        // equals one unit's width in pixels.
        val unitX: Float = timeToScreen(visible.begin + unit)
        // `t` starts at a multiple of `unit` counted from the epoch in UTC milliseconds, which can
        // lie left of the view.
        var t = visible.begin - visible.begin % unit // выравниваем по границе единицы
        while (t < visible.end) {
            val tX = timeToScreen(t)
            val shortTime = formatTimeForLevel(level, t, levelFormatsShort)
            val width = paintLabels.measureText(shortTime) + size_t
            // если текст не влезает, подписываем каждый N-й интервал
            val span = ceil(width / unitX).toInt().coerceAtLeast(1)
            // For example, a label 50 px wide with `unitX` 20 px gives span 3. Only units whose
            // number-format value divides by 3 are labelled. A value that does not parse counts as
            // 1, which divides only when span is 1.
            val isEveryN: Boolean = t // определяем нужно ли рисовать t
                .let {
                    formatTimeForLevel(level, it, levelFormatsNumber).toIntOrNull() ?: 1
                }.rem(span) == 0
            // A labelled unit on screen steps over span units, so its label is centred across them
            // and `t` jumps by span × unit. Every other unit advances by one.
            val logicUnitX = when {
                tX > 0 && isEveryN -> span * unitX
                else -> unitX
            }
            val logicUnitLength = when {
                tX > 0 && isEveryN -> span * unit
                else -> unit
            }
            var labelCenterX = tX + logicUnitX / 2

            var labelDrawWidth = logicUnitX
            // A label whose block is cut by an edge is centred on the part still on screen. The
            // check that follows drops it if that part is narrower than the text.
            if (tX < bounds.left) {
                val invisibleWidth = bounds.left - tX
                labelDrawWidth = (logicUnitX - invisibleWidth).coerceAtMost(bounds.width().toFloat())
                labelCenterX = bounds.left + labelDrawWidth / 2
            } else if (tX + logicUnitX > bounds.right) {
                val invisibleWidth = (tX + logicUnitX) - bounds.right
                labelDrawWidth = (logicUnitX - invisibleWidth).coerceAtMost(bounds.width().toFloat())
                labelCenterX = bounds.right - labelDrawWidth / 2
            }
            if (labelDrawWidth >= width) {
                canvas.drawText(
                    shortTime, labelCenterX, baseline - size_m, paintLabels
                )
            }
            // Major ticks are opaque and 1 dp wide. Minor ticks follow at alpha 64 and stroke
            // width 0, which draws a hairline.
            paintRuler.alpha = ALPHA_OPAQUE
            paintRuler.strokeWidth = size_1
            val leftBound = bounds.left.toFloat()
            if (tX <= bounds.right && leftBound <= tX) {
                canvas.drawLine(tX, baseline - size_l + size_t, tX, baseline, paintRuler)
            }
            paintRuler.alpha = ALPHA_DARK
            // The minor gap is doubled until it reaches the minimum distance. For example, a 120
            // px block with 60 sub-lines gives 2 px, which grows to 4, 8 and then 16 px when the
            // minimum is 12.
            var subUnitX = logicUnitX / getSubLinesCount(level, t)
            while (subUnitX < size_ruler_min_distance) {
                subUnitX *= 2
            }
            paintRuler.strokeWidth = 0f
            var offset = tX + subUnitX
            while (offset < tX + logicUnitX) {
                if (offset <= bounds.right && leftBound <= offset) {
                    canvas.drawLine(
                        offset, baseline - size_lx / 3, offset, baseline, paintRuler
                    )
                }
                offset += subUnitX
            }
            t += logicUnitLength
        }
        // The two shadows are drawn above and below the band after the ticks, so they cover any
        // tick overflow.
        shadowTopDrawable!!.setBounds(
            bounds.left,
            (baseline - size_ruler_h - size_shadow).roundToInt(),
            bounds.right,
            (baseline - size_ruler_h + 1).roundToInt()
        )
        shadowTopDrawable.draw(canvas)
        shadowBotDrawable!!.setBounds(
            bounds.left,
            baseline.roundToInt(),
            bounds.right,
            (baseline + size_shadow).roundToInt()
        )
        shadowBotDrawable.draw(canvas)

        // `paintLabels` centres text, so x = right − width puts the middle one width from the
        // edge. A 40 px title therefore spans right−60..right−20.
        val levelName = getLevelName(level)
        val titleTextWidth = paintLabels.measureText(levelName)
        canvas.drawText(
            levelName,
            bounds.right - titleTextWidth,
            bounds.top + size_l + size_t,
            paintLabels
        )
    }

    /**
     * A new `SimpleDateFormat` is built on every call, using the default locale and the JVM
     * default time zone. If it fails, the exception is logged and an empty string is returned.
     */
    private fun formatDate(t: Long, format: String): String {
        return try {
            SimpleDateFormat(format, Locale.getDefault()).format(
                Date(t)
            )
        } catch (e: Exception) {
            Timber.e(e)
            ""
        }
    }
    private fun formatTimeForLevel(level: ThresholdLevel, t: Long, formats: Array<String?>): String {
        // Undefined falls back to the long Second pattern, whatever table the caller passed.
        val format = if (level == ThresholdLevel.Undefined) {
            levelFormatsLong[ThresholdLevel.Second.value]
        } else formats[level.value]
        // The `!!` throws if the slot is null. `initStrings` fills every slot, though some with an
        // empty pattern.
        return formatDate(t, format!!)
    }

    private fun getLevelName(level: ThresholdLevel): String {
        return levelNames[level.value]!!
    }

    /**
     * This converts `size` pixels to milliseconds, using integer division for ms per pixel. For
     * example, 60 000 ms over 1 200 px gives 50 ms per pixel, so 12 px gives 600 ms. Before layout
     * the width is zero, the division throws, and the result is 0.
     */
    private fun getMinVisibleInterval(size: Float = size_ruler_min_distance): Long {
        val minVisibleInterval = try {
            visible.length / bounds.width()
        } catch (e: ArithmeticException) {
            0L
        }
        return (size * minVisibleInterval).roundToLong()
    }

    /**
     * получить количество подделений на линейке
     */
    private fun getSubLinesCount(level: ThresholdLevel, t: Long): Int {
        // This returns how many minor divisions one unit gets. Month uses the shared companion
        // calendar, which must only be used from one thread.
        return when (level) {
            ThresholdLevel.Century -> 10
            ThresholdLevel.Year, ThresholdLevel.Day -> 12
            ThresholdLevel.Month -> {
                // `Calendar.getMaximum` returns the field's greatest value for the calendar kind,
                // so setting the time does not change the result.
                calendar.timeInMillis = t
                calendar.getMaximum(Calendar.DAY_OF_MONTH)
            }
            ThresholdLevel.Minute, ThresholdLevel.Hour -> 60
            ThresholdLevel.Second -> 1
            else -> 8 / level.value
        }
    }

    private fun initAnimations() {
        progressAnimator.repeatMode = ValueAnimator.RESTART
        // The animator is made to repeat many times and restarts from 0 each cycle.
        progressAnimator.repeatCount = 100500
        progressAnimator.duration = 500
        progressAnimator.interpolator = LinearInterpolator()
        // End and cancel reset the fraction, so a stopped bar is drawn without any offset.
        progressAnimator.addListener(object : AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                progressAnimFraction = 0f
            }

            override fun onAnimationCancel(animation: Animator) {
                progressAnimFraction = 0f
            }

            override fun onAnimationRepeat(animation: Animator) {
                progressAnimationDrawingFlag = !progressAnimationDrawingFlag
            }
        })

        zoomAnimator = ValueAnimator.ofFloat(0f, 1f)
        zoomAnimator.addUpdateListener(zoomAnimatorListener)
        zoomAnimator.interpolator = DecelerateInterpolator()

        scrollAnimator = ValueAnimator.ofFloat(0f, 1f)
        scrollAnimator.setDuration(300)
        scrollAnimator.addUpdateListener(scrollAnimatorListener)
        // When a tap scroll finishes, the settled time is sent once with enforce true.
        scrollAnimator.addListener(object : SimpleAnimatorListener() {
            override fun onAnimationEnd(animation: Animator) {
                Timber.d("scroll to point ended")
                setTimeInternal(time, true)
            }
        })
        // A friction lower than the scroller's default makes a fling travel further and last
        // longer.
        scroller.setFriction(0.005f)
        // This animates changes to child views.
        layoutTransition = LayoutTransition()
    }

    /**
     * These paints are recreated here, with no colours. Until `setColors` runs, they use the
     * default `Paint` colour.
     */
    private fun initDrawing() {
        paintInterval.strokeWidth = 1f
        paintInterval.style = Paint.Style.FILL_AND_STROKE
        paintCursor = Paint()
        paintCursor.strokeWidth = size_1
        paintCursor.style = Paint.Style.STROKE
        paintLabels = Paint()
        paintLabels.isAntiAlias = true
        paintLabels.textSize = size_labels_font
        paintLabels.textAlign = Paint.Align.CENTER
        paintLabels.isFakeBoldText = true
        // This draws a soft dark shadow around each label, which helps it stand out over the
        // coloured intervals.
        paintLabels.setShadowLayer(size_s, 0f, 0f, 0x20000000)
        paintRuler = Paint()
        paintRuler.alpha = ALPHA_OPAQUE
        paintRuler.style = Paint.Style.STROKE
        paintRuler.isAntiAlias = true
        paintLoading = Paint()
        paintLoading.style = Paint.Style.FILL_AND_STROKE
        paintLoading.isDither = true
        paintBg = Paint()
        paintBg.style = Paint.Style.FILL
        paintBgTransparent = Paint()
        paintBgTransparent.style = Paint.Style.FILL
        paintEvent = Paint()
        paintEvent.style = Paint.Style.FILL
    }

    /**
     * The band's bottom edge sits `size_s` above the bottom of the bounds. It is recomputed on
     * every layout change.
     */
    private fun initSizes() {
        baseline = bounds.bottom - size_s.toFloat()
    }

    /**
     * The four tables give each level a title, a short label pattern, a long pattern and a numeric
     * pattern. `drawRuler` uses the numeric one to choose which units are labelled.
     */
    private fun initStrings() {
        levelNames[ThresholdLevel.Undefined.value] = ""
        levelNames[ThresholdLevel.Second.value] = context.getString(R.string.time_sec)
        levelNames[ThresholdLevel.Minute.value] = context.getString(R.string.time_min)
        levelNames[ThresholdLevel.Hour.value] = context.getString(R.string.time_hour)
        levelNames[ThresholdLevel.Day.value] = context.getString(R.string.time_day)
        levelNames[ThresholdLevel.Month.value] = context.getString(R.string.time_mon)
        levelNames[ThresholdLevel.Year.value] = context.getString(R.string.time_year)
        levelNames[ThresholdLevel.Century.value] = context.getString(R.string.time_year)

        levelFormatsShort[ThresholdLevel.Undefined.value] = ""
        levelFormatsShort[ThresholdLevel.Second.value] = "ss"
        levelFormatsShort[ThresholdLevel.Minute.value] = "mm"
        // The skeleton "j" gives the locale's preferred hour field, 12-hour or 24-hour.
        levelFormatsShort[ThresholdLevel.Hour.value] =
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "j")
        levelFormatsShort[ThresholdLevel.Day.value] = "d"
        levelFormatsShort[ThresholdLevel.Month.value] = "LLLL"
        levelFormatsShort[ThresholdLevel.Year.value] = "y"
        levelFormatsShort[ThresholdLevel.Century.value] = "y"

        levelFormatsLong[ThresholdLevel.Undefined.value] = ""
        levelFormatsLong[ThresholdLevel.Second.value] = "HH:mm.ss, d MMMM y"
        levelFormatsLong[ThresholdLevel.Minute.value] = "HH:mm, d MMMM y"
        levelFormatsLong[ThresholdLevel.Hour.value] = "HH {hour}, d MMMM y"
        levelFormatsLong[ThresholdLevel.Day.value] = "LLLL y"
        levelFormatsLong[ThresholdLevel.Month.value] = "w" // 'week of year'
        levelFormatsLong[ThresholdLevel.Year.value] = "y"
        levelFormatsLong[ThresholdLevel.Century.value] = "y"

        levelFormatsNumber[ThresholdLevel.Undefined.value] = ""
        levelFormatsNumber[ThresholdLevel.Second.value] = "s"
        levelFormatsNumber[ThresholdLevel.Minute.value] = "m"
        levelFormatsNumber[ThresholdLevel.Hour.value] = "HH"
        levelFormatsNumber[ThresholdLevel.Day.value] = "d"
        levelFormatsNumber[ThresholdLevel.Month.value] = "M"
        levelFormatsNumber[ThresholdLevel.Year.value] = "y"
        levelFormatsNumber[ThresholdLevel.Century.value] = "y"

    }

    /**
     * `timeInMillis` is epoch time in milliseconds, so the UTC zone does not change the value
     * returned.
     */
    private fun now(): Long {
        val rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return rightNow.timeInMillis
    }

    /**
     * This measures from x = 0, not `bounds.left`, and clamps the result to the present. For
     * example, width 1 000, visible 0..60 000 and x 250 give 15 000.
     */
    private fun screenToTime(screenX: Float): Long {
        val x = screenX.toDouble() / bounds.width()
        val scrollTime = (visible.length * x).roundToLong()
        return (scrollTime + visible.begin).coerceAtMost(now())
    }

    /**
     * Moving one edge drags the other to keep the length between 3 s and 1 h. For example, begin 0
     * with end 5 000 000 moves end to 3 600 000, and end 1 000 moves it to 3 000.
     */
    private fun setExportIntervalEdge(time: Long, edge: ExportIntervalEdge) {
        when (edge) {
            ExportIntervalEdge.NONE -> return
            ExportIntervalEdge.BEGIN -> {
                exportInterval.begin = time
                exportInterval.end =
                    exportInterval.end.coerceIn(exportInterval.begin + minExportIntervalLengthMs, exportInterval.begin + maxExportIntervalLengthMs)
            }
            ExportIntervalEdge.END -> {
                exportInterval.end = time
                exportInterval.begin = exportInterval.begin.coerceIn(exportInterval.end - maxExportIntervalLengthMs, exportInterval.end - minExportIntervalLengthMs)
            }
        }
        interaction.onExportIntervalChanged(exportInterval)
        invalidate()
    }

    private fun setLevel(visibleLevel: ThresholdLevel) {
        level = visibleLevel
        invalidate()
    }

    /**
     * Enforce is false for moves during a gesture or animation. It is true once the motion
     * settles: in `onUp`, at the end of a fling, or at the end of the scroll animation.
     */
    private fun setTimeInternal(time: Long, enforce: Boolean) {
        setTime(time)
        interaction.onSetTime(this.time, enforce)
    }

    /**
     * This is the inverse of `screenToTime`, offset by `bounds.left`. For example, visible 0..60
     * 000 on a width of 1 000 puts t = 15 000 at x = 250.
     */
    private fun timeToScreen(t: Long): Float {
        val x = (t - visible.begin).toDouble() / visible.length
        val timeX = (x * bounds.width() + bounds.left)
        return timeX.toFloat()
    }

    /**
     * The fling runs the scroller along x from 0, and each frame passes its pixel change to
     * `onScroll`. The `isFling` guard makes sure the settled time is sent once, with enforce true.
     */
    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            isFling = true
            val newScrollX = scroller.currX
            val distance = newScrollX - lastFling
            lastFling = newScrollX
            onScroll(0f, distance.toFloat())
        } else if (isFling) {
            isFling = false
            lastFling = 0
            Timber.d("scroll finished. computeScrollOffset==false")
            setTimeInternal(time, true)
        }
        // A new frame is requested for as long as the scroller runs, so that `computeScroll` is
        // called again.
        if (!scroller.isFinished) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    /**
     * The layers are drawn back to front, so the cursor ends up over everything this view paints.
     */
    override fun dispatchDraw(canvas: Canvas) {
        drawIntervals(canvas, baseline)
        drawProgressbar(canvas, baseline)
        drawEventInterval(canvas, eventInterval)
        drawRuler(canvas, baseline)
        drawIntervalExport(canvas, exportInterval, baseline, size_ruler_h)
        drawMarks(canvas, timestampMarks)
        drawCursor(canvas)
        super.dispatchDraw(canvas)
    }

    /**
     * The time offset is taken when the tap happens. `IntervalAnimatorListener` then spreads it
     * over the scroll animator's 300 ms.
     */
    fun onClick(position: Float) {
        Timber.d("onClick: $position")
        val t = screenToTime(position)
        scrollAnimator.cancel()
        scrollAnimator.setFloatValues(0f, 1f)
        scrollAnimatorListener.init(t - time)
        scrollAnimator.start()
    }

    fun onDoubleTap(x: Float) {
        onClick(x)
        // The coefficient is negative, the same sign that `onScale(focus, factor)` produces for a
        // factor above 1.
        animatedZoom(DOUBLE_TAP_MS.toFloat(), -DOUBLE_TAP_ZOOM_KOEF, screenToTime(x))
    }

    /**
     * Touching down stops a fling at once. A drag edge is chosen only inside the zone `clickAreaW`
     * wide just left of begin or just right of end.
     */
    fun onDown(x: Float) {
        canFling = true
        scroller.forceFinished(true)
        val begin = timeToScreen(exportInterval.begin)
        val end = timeToScreen(exportInterval.end)
        dragExportIntervalEdge = when {
            begin - clickAreaW <= x && x <= begin -> ExportIntervalEdge.BEGIN
            end <= x && x <= end + clickAreaW -> ExportIntervalEdge.END
            else -> ExportIntervalEdge.NONE
        }
    }

    /**
     * Flings are ignored while an export interval is set or after a pinch. The scroller's range is
     * ±10 view widths, and the velocity is negated to match the sign convention of scroll
     * distance.
     */
    fun onFling(velocity: Float) {
        if (exportInterval.isNotEmpty()) return
        if (!canFling) return

        Timber.d("onFling v=$velocity")
        flingDirection = sign(velocity)
        scroller.fling(
            0,
            0,
            -velocity.toInt(),
            0,
            -bounds.width() * 10,
            bounds.width() * 10,
            0,
            0
        )
        postInvalidateOnAnimation()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Размер view изменился. Обновляем параметры для отрисовки
        if (changed) {
            // The bounds are the measured size minus padding. Size conversions and the baseline
            // all depend on them.
            bounds[paddingLeft, paddingTop, measuredWidth - paddingRight] = measuredHeight - paddingBottom
            initSizes()
            calculateVisiblityLevel()
        }
    }

    // The loading animation repeats for hours, so it stops with the view's detach and starts
    // again when the view comes back while an interval is still loading.
    override fun onAttachedToWindow() {
        // The animator is started only if it is not already running.
        super.onAttachedToWindow()
        if (loading.isNotEmpty() && !progressAnimator.isStarted) progressAnimator.start()
    }

    override fun onDetachedFromWindow() {
        progressAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Whatever the parent asks for, the height is fixed at `viewHeight`.
        val newHeightMeasureSpec =
            MeasureSpec.makeMeasureSpec(viewHeight.roundToInt(), MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
    }

    /**
     * A gesture factor f becomes a scale of 1 − f, so 1.1 gives −0.1. The focus x is converted to
     * the time that stays in place.
     */
    fun onScale(focus: Float, factor: Float): Boolean {
        canFling = false
        return onScale((1 - factor).toDouble(), screenToTime(focus))
    }

    /**
     * With no edge held, the cursor moves by `distance` pixels in time and is kept inside the
     * archive. For example, at 50 ms per pixel a distance of 20 moves it 1 000 ms. A held edge
     * follows the finger's absolute position instead.
     */
    fun onScroll(position: Float, distance: Float) {
        when (dragExportIntervalEdge) {
            ExportIntervalEdge.NONE -> {
                val scrollTime = screenToTime(timeToScreen(time) + distance)
                setTimeInternal(archive.coerceInclude(scrollTime), false)
            }
            ExportIntervalEdge.BEGIN -> {
                val dragX = screenToTime(position)
                setExportIntervalEdge(archive.coerceInclude(dragX), ExportIntervalEdge.BEGIN)
            }
            ExportIntervalEdge.END -> {
                val dragX = screenToTime(position)
                setExportIntervalEdge(archive.coerceInclude(dragX), ExportIntervalEdge.END)
            }
        }
        invalidate()
    }

    fun onUp() {
        // If a fling is still running, `computeScroll` sends the final time when it ends.
        if (scroller.isFinished) {
            setTimeInternal(time, true)
        }
    }

    internal fun setArchiveInterval(interval: TimeInterval) {
        archive.set(interval)
        invalidate()
    }

    /**
     * The translucent surface used for dimming is the surface colour at 75% alpha. The chevrons
     * are tinted with the text colour.
     */
    fun setColors(
        surface: Int,
        interval: Int,
        text: Int,
        progress1: Int,
        progress2: Int,
        event: Int,
        background: Int
    ) {
        this.color_interval = interval
        this.color_progress_1 = progress1
        this.color_progress_2 = progress2
        this.color_background = background

        paintInterval.color = this.color_interval
        paintEvent.color = event
        paintLabels.color = text
        paintRuler.color = text
        paintBg.color = surface
        paintBgTransparent.color = Color(surface).copy(alpha = 0.75F).toArgb()
        chevronLeftDrawable?.setTint(text)
        chevronRightDrawable?.setTint(text)
    }

    internal fun setEventInterval(interval: TimeInterval) {
        eventInterval.set(interval)
        invalidate()
    }

    internal fun setExportInterval(interval: TimeInterval) {
        exportInterval.set(interval)
        invalidate()

    }

    internal fun setImagedInterval(interval: TimeInterval) {
        imagedInterval.set(interval)
        invalidate()
    }

    internal fun setIntervals(intervals: List<TimeInterval>) {
        this.intervals = intervals
        invalidate()
    }

    /**
     * Old update listeners are removed first, so repeated calls never stack listeners. An empty
     * interval stops the animation and redraws once.
     */
    internal fun setLoadingInterval(interval: TimeInterval) {
        loading.set(interval)
        progressAnimator.removeAllUpdateListeners()
        if (loading.isEmpty()) {
            progressAnimator.cancel()
            invalidate()
        } else {
            progressAnimator.addUpdateListener {
                progressAnimFraction = it.animatedFraction
                invalidate()
            }
            progressAnimator.start()
        }
    }

    /**
     * The window is re-centred on the new time and keeps its length. An odd length loses 1 ms, so
     * 60 001 becomes 60 000.
     */
    internal fun setTime(time: Long) {
        this.time = time
        if (this.visible.isNotEmpty()) {
            val radius = visible.length / 2
            visible.set(time - radius, time + radius)
            interaction.onVisibleIntervalChanged(visible)
        }
        invalidate()
    }

    /**
     * установить пул отметок по оси времени
     */
    fun setTimestampMarks(marks: List<Long>) {
        // The marks are copied, so later changes to the caller's list have no effect.
        timestampMarks.clear()
        timestampMarks.addAll(marks)
        invalidate()
    }

    internal fun setVisibleInterval(interval: TimeInterval) {
        // Empty intervals are ignored, so `visible` never goes back to empty once set.
        if (interval.isEmpty()) return
        Timber.d("setVisibleInterval: $interval")
        visible.set(interval)
        calculateVisiblityLevel()
    }

    fun zoom(delta: Int) {
        // A negative delta gives +1.2 and any other value −1.2. The focus is the cursor if it is
        // on screen, otherwise the window's centre.
        val koef = if (delta < 0) zoomBtnKoef else -zoomBtnKoef
        animatedZoom(
            300f, koef, (if (visible.contains(time)) time else visible.center)
        )
    }

    // масштабируем видимый интервал относительно focusTime
    private fun onScale(scaleFactor: Double, focusTime: Long): Boolean {
        // A zoom is rejected if it goes below 10 s, or reaches 5 × the archive length. For
        // example, with a 1 h archive the window must stay shorter than 5 h. `onCanZoom` receives
        // both checks even when the zoom is rejected.
        val zoom = visible.scaled(scaleFactor, focusTime)
        val canZoomMore = zoom.length >= MIN_VISIBLE_INTERVAL.toLong()
        val validZoom = zoom.length < archive.length * 5f
        interaction.onCanZoom(canZoomMore, validZoom)
        return if (canZoomMore && validZoom) {
            visible.set(zoom)
            interaction.onVisibleIntervalChanged(visible)
            calculateVisiblityLevel()
            invalidate()
            true
        } else {
            false
        }
    }

    companion object {
        private const val ALPHA_DARK = 64
        private const val ALPHA_OPAQUE = 255
        
        private const val DOUBLE_TAP_ZOOM_KOEF = 0.3f

        private const val DOUBLE_TAP_MS = 1000L

        private val calendar = Calendar.getInstance()

        /**
         * Вычислить длину единицы измерения одного уровня
         */
        fun getTimeUnitLengthForLevel(level: ThresholdLevel, timeMs: Long): Long {
            // Month and Year multiply the calendar's greatest day count by the Day unit, and
            // Century is 100 Year units. All other levels use their `seconds` value × 1 000.
            return when (level) {
                ThresholdLevel.Month -> {
                    calendar.timeInMillis = timeMs
                    val monthDays = calendar.getMaximum(Calendar.DAY_OF_MONTH).toLong()
                    monthDays * getTimeUnitLengthForLevel(ThresholdLevel.Day, timeMs)
                }
                ThresholdLevel.Year -> {
                    calendar.timeInMillis = timeMs
                    val yearDays = calendar.getMaximum(Calendar.DAY_OF_YEAR).toLong()
                    yearDays * getTimeUnitLengthForLevel(ThresholdLevel.Day, timeMs)
                }
                ThresholdLevel.Century -> {
                    100L * getTimeUnitLengthForLevel(ThresholdLevel.Year, timeMs)
                }
                else -> level.seconds * 1000L
            }
        }
    }
}
