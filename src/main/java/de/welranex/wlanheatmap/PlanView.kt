/*
 * PlanView draws a floor plan in a padded rectangle that keeps the project's aspect ratio, and its
 * mode decides what touches do. In mode 0, with no photo plan, swipes paint or erase wall cells;
 * in the other modes a tap reports plan fractions through onTap. The tooltip, selection marker and
 * measuring ring are given as fractions 0..1 of that rectangle, and layoutRect recomputes it on
 * every draw. A wall stroke copies the walls on ACTION_DOWN and pushes that copy to the undo list
 * on UP or CANCEL only if some cell changed. A self-reposting Runnable drives the measuring
 * countdown ring.
 */
package de.welranex.wlanheatmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

/** Grundriss-Canvas: Wand-Editor, Ansicht und Heatmap in einer View. */
class PlanView(ctx: Context) : View(ctx) {
    /**
     * Only mode 0 allows wall painting, only mode 1 shows the selection marker, and only mode 2
     * builds and passes the heat bitmap.
     */
    var mode = 0   // 0 = Editor, 1 = Ansicht, 2 = Heatmap
    var project: Project = Project()
    var photo: Bitmap? = null
    var highlight = -1
    var onWallsChanged: (() -> Unit)? = null
    var onTap: ((Float, Float) -> Unit)? = null

    private var tooltip: List<String> = emptyList()
    private var tooltipX = 0f; private var tooltipY = 0f

    /**
     * The coordinates are plan fractions, and onDraw places the box above and to the right of that
     * point.
     */
    fun showTooltip(x: Float, y: Float, lines: List<String>) {
        tooltipX = x; tooltipY = y; tooltip = lines; invalidate()
    }
    fun clearTooltip() { tooltip = emptyList(); invalidate() }

    var erase = false

    /** Rückgängig-Historie für den Wand-Editor (siehe [WallHistory]). */
    private val wallUndo = mutableListOf<BooleanArray>()

    /**
     * Returns false without redrawing when WallHistory.undo reports nothing undone; on success it
     * redraws and notifies the listener.
     */
    fun undoLastWall(): Boolean {
        if (!WallHistory.undo(wallUndo, project.walls)) return false
        invalidate()
        onWallsChanged?.invoke()
        return true
    }

    fun hasWallUndo(): Boolean = wallUndo.isNotEmpty()

    /**
     * Dropping the snapshot as well means a stroke still in progress pushes nothing to the history
     * when it ends.
     */
    fun clearWallUndo() {
        wallUndo.clear()
        wallSnapshot = null
    }

    var selectedX = Float.NaN
    var selectedY = Float.NaN

    /**
     * This is a cached heatmap that onDraw rebuilds only in mode 2 and only after invalidateHeat
     * has marked it dirty.
     */
    private var heat: Bitmap? = null
    private var heatDirty = true

    fun invalidateHeat() { heatDirty = true; invalidate() }

    private var measurePlanX = Float.NaN
    private var measurePlanY = Float.NaN
    private var measureDuration = 0L
    private var measureStarted = 0L
    private var measureProgress = 0f
    private var measureSecondsLeft = 0
    private val measureTick = object : Runnable {
        override fun run() {
            // A tick already queued after stopMeasuringAnimation finds the duration at 0 and ends
            // without reposting.
            if (measureDuration <= 0L) return
            val elapsed = SystemClock.uptimeMillis() - measureStarted
            val remaining = (measureDuration - elapsed).coerceAtLeast(0L)
            measureProgress = (elapsed.toFloat() / measureDuration).coerceIn(0f, 1f)
            // The seconds are rounded up, so 1500 ms left shows 2, 1 ms shows 1, and only 0 ms
            // shows "Fertig".
            measureSecondsLeft = (((remaining + 999L) / 1000L).toInt())
                .coerceAtLeast(if (remaining > 0L) 1 else 0)
            measureOnTick?.invoke(remaining)
            invalidate()
            // The tick reposts every 50 ms until a second after the duration has elapsed, so the
            // finished ring and "Fertig" stay in view for that second; stopping then clears all
            // measuring state.
            if (elapsed >= measureDuration + 1000L) stopMeasuringAnimation() else postDelayed(this, 50L)
        }
    }
    private var measureOnTick: ((Long) -> Unit)? = null

    fun startMeasuringAnimation(px: Float, py: Float, durationMs: Long,
                                onTick: ((Long) -> Unit)? = null) {
        // Stopping first removes a pending tick and the previous onTick, so two animations never
        // run at once.
        stopMeasuringAnimation()
        measurePlanX = px; measurePlanY = py
        // The duration is at least 1 ms, which keeps the progress division finite and lets
        // measureDuration > 0 mark an active animation.
        measureDuration = durationMs.coerceAtLeast(1L)
        measureStarted = SystemClock.uptimeMillis()
        measureProgress = 0f
        measureSecondsLeft = ((measureDuration + 999L) / 1000L).toInt()
        measureOnTick = onTick
        post(measureTick)
    }

    fun stopMeasuringAnimation() {
        removeCallbacks(measureTick)
        measureDuration = 0L; measureOnTick = null
        measurePlanX = Float.NaN; measurePlanY = Float.NaN
        measureProgress = 0f; measureSecondsLeft = 0
        invalidate()
    }

    private val rect = RectF()
    private val dp get() = resources.displayMetrics.density

    private fun sp(scale: Float) = resources.displayMetrics.scaledDensity * scale

    /**
     * The aspect is height over width: a 400×300 px area with aspect 4/3 gives 533 > 300, so w
     * becomes 225 and the plan is 225×300, centred in the view.
     */
    private fun layoutRect() {
        val pad = 8 * dp
        var w = width - 2 * pad
        var h = height - 2 * pad
        if (w <= 0 || h <= 0) { rect.setEmpty(); return }
        val a = project.aspect
        if (w * a > h) w = h / a else h = w * a
        val ox = (width - w) / 2f
        val oy = (height - h) / 2f
        rect.set(ox, oy, ox + w, oy + h)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); layoutRect() }

    /**
     * The layout is recomputed on every draw, so a change to project.aspect takes effect without a
     * size change.
     */
    override fun onDraw(c: Canvas) {
        layoutRect()
        if (rect.isEmpty) return
        if (mode == 2 && heatDirty) {
            heat = PlanRenderer.heatBitmap(project.points, project.aspect, 96)
            heatDirty = false
        }
        PlanRenderer.draw(c, rect, project, photo, mode == 0,
            if (mode == 2) heat else null, mode != 0, sp(12f), highlight)
        if (tooltip.isNotEmpty()) {
            val tw = 190f * dp
            // Each line adds 20 dp to 16 dp of padding, so three lines give a box 76 dp high.
            val th = (16 * dp) + (tooltip.size * 20 * dp)
            var tx = rect.left + tooltipX * rect.width() + 12 * dp
            var ty = rect.top + tooltipY * rect.height() - th - 12 * dp
            // The box is pushed back inside the 8 dp margins at the right, left and top edges.
            if (tx + tw > width - 8 * dp) tx = width - tw - 8 * dp
            if (tx < 8 * dp) tx = 8 * dp
            if (ty < 8 * dp) ty = 8 * dp
            val bg = RectF(tx, ty, tx + tw, ty + th)
            c.drawRoundRect(bg, 10 * dp, 10 * dp, Paint(Paint.ANTI_ALIAS_FLAG)
                .apply { color = 0xF0091428.toInt() })
            c.drawRoundRect(bg, 10 * dp, 10 * dp, Paint(Paint.ANTI_ALIAS_FLAG)
                .apply { color = PlanRenderer.FRAME; style = Paint.Style.STROKE; strokeWidth = 1 * dp })
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = PlanRenderer.TEXT; textSize = sp(13f) }
            tooltip.forEachIndexed { i, line -> c.drawText(line, tx + 10 * dp, ty + 24 * dp + i * 20 * dp, tp) }
        }
        if (!selectedX.isNaN() && !selectedY.isNaN() && mode == 1) {
            val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = PlanRenderer.FRAME; style = Paint.Style.STROKE; strokeWidth = 3 * dp
            }
            c.drawCircle(rect.left + selectedX * rect.width(), rect.top + selectedY * rect.height(),
                12 * dp, marker)
        }
        if (!measurePlanX.isNaN() && !measurePlanY.isNaN() && measureDuration > 0L) {
            val cx = rect.left + measurePlanX * rect.width()
            val cy = rect.top + measurePlanY * rect.height()
            // The ring scales with the plan width but never shrinks below 1.6 times the 12 sp text
            // size.
            val ringRadius = maxOf(1.6f * sp(12f), rect.width() * 0.045f)
            val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xE0FFFFFF.toInt(); style = Paint.Style.STROKE
                strokeWidth = maxOf(6f, 0.28f * sp(12f))
            }
            val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF0B6E86.toInt(); style = Paint.Style.STROKE
                strokeWidth = trackPaint.strokeWidth; strokeCap = Paint.Cap.ROUND
            }
            val ring = RectF(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius)
            c.drawArc(ring, -90f, 360f, false, trackPaint)
            // The coloured arc starts full at twelve o'clock and shrinks clockwise as progress
            // goes from 0 to 1.
            c.drawArc(ring, -90f, 360f * (1f - measureProgress), false, progressPaint)

            val label = if (measureSecondsLeft <= 0) "Fertig" else "$measureSecondsLeft"
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = PlanRenderer.TEXT; textSize = sp(12f) * 1.2f; textAlign = Paint.Align.CENTER
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            // The outline copy is drawn first in the background colour, so the label stays
            // readable on any plan colour.
            val outline = Paint(text).apply {
                color = PlanRenderer.BG; style = Paint.Style.STROKE; strokeWidth = sp(12f) * 0.18f
            }
            c.drawText(label, cx, cy + sp(12f) * 0.4f, outline)
            c.drawText(label, cx, cy + sp(12f) * 0.4f, text)
        }
    }

    private var downX = 0f; private var downY = 0f; private var moved = false
    /**
     * The result can fall outside 0..1 for touches beside the plan; it is null while the layout is
     * empty.
     */
    private fun toPlan(ex: Float, ey: Float): FloatArray? {
        if (rect.isEmpty) return null
        return floatArrayOf((ex - rect.left) / rect.width(), (ey - rect.top) / rect.height())
    }

    /**
     * lastCellKey holds the row-major index of the last painted cell and is reset on ACTION_DOWN,
     * so each stroke touches a cell at most once in a row.
     */
    private var lastCellKey = -1
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private var changed = false
    private var wallSnapshot: BooleanArray? = null

    /**
     * The gap between samples is filled at half a cell width: a 50 px jump with a 10 px step gives
     * n = 5, so four inner points are painted before the endpoint.
     */
    private fun stroke(px: Float, py: Float) {
        if (!lastX.isNaN() && rect.width() > 0) {
            // Zwischenpunkte im Abstand einer halben Zellenbreite, damit schnelle Striche keine Lücken lassen
            val step = rect.width() / Const.COLS / 2f
            val dx = px - lastX; val dy = py - lastY
            val dist = sqrt(dx * dx + dy * dy)
            val n = ceil(dist / step).toInt()
            for (i in 1 until n) paintAt(lastX + dx * i / n, lastY + dy * i / n)
        }
        paintAt(px, py); lastX = px; lastY = py
    }

    private fun paintAt(px: Float, py: Float): Boolean {
        val p = toPlan(px, py) ?: return false
        // Points outside the plan are ignored, and excluding 1 keeps the column and row below COLS
        // and ROWS.
        if (p[0] < 0 || p[0] >= 1 || p[1] < 0 || p[1] >= 1) return false
        val c = (p[0] * Const.COLS).toInt(); val r = (p[1] * Const.ROWS).toInt()
        val k = r * Const.COLS + c
        if (k == lastCellKey) return false
        lastCellKey = k
        val makeWall = !erase
        // Only a real state flip sets changed, so repainting existing walls creates no undo entry.
        if (project.wall(c, r) != makeWall) {
            project.setWall(c, r, makeWall)
            changed = true
            invalidate()
        }
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The parent is told not to intercept, so a scrolling container cannot take over a
                // wall stroke or a tap.
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = e.x; downY = e.y; moved = false; lastCellKey = -1; lastX = Float.NaN; lastY = Float.NaN; changed = false
                // The wall copy taken before the first cell is painted is what undo restores.
                wallSnapshot = if (mode == 0 && !project.photo) project.walls.copyOf() else null
                // Mauer sofort unter dem ersten Finger setzen bzw. löschen.
                if (mode == 0 && !project.photo) stroke(e.x, e.y)
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement beyond 12 dp on either axis turns the gesture into a drag, so release
                // does not count as a tap.
                if (abs(e.x - downX) > 12 * dp || abs(e.y - downY) > 12 * dp) moved = true
                // Editor: Wischen malt Mauern.
                if (mode == 0 && !project.photo) {
                    // Historical samples batched into this event are replayed first, so the stroke
                    // follows the finger's full path.
                    for (i in 0 until e.historySize) stroke(e.getHistoricalX(i), e.getHistoricalY(i))
                    stroke(e.x, e.y)
                }
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                if (mode == 0 && !project.photo) {
                    if (changed) { wallSnapshot?.let { WallHistory.push(wallUndo, it) }; onWallsChanged?.invoke() }
                } else if (!moved) {
                    val p = toPlan(e.x, e.y)
                    // Taps are reported only inside the plan, as fractions of its width and
                    // height.
                    if (p != null && p[0] in 0f..1f && p[1] in 0f..1f) {
                        performClick(); onTap?.invoke(p[0], p[1])
                    }
                }
            }
            // A cancelled stroke keeps its painted cells and is committed to the history just like
            // a finished one.
            MotionEvent.ACTION_CANCEL -> {
                if (changed && mode == 0 && !project.photo) {
                    wallSnapshot?.let { WallHistory.push(wallUndo, it) }
                    onWallsChanged?.invoke()
                }
            }
            else -> return super.onTouchEvent(e)
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
