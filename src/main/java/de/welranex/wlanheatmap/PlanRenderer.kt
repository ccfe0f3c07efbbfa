/*
 * Draws a floor plan into a caller-chosen rectangle, so the same code fits any output size. Layers
 * go in a fixed order, each covering the earlier ones: background fill, dimmed photo, optional
 * wall grid, stretched heat bitmap, wall cells, frame, then points with labels. Point positions
 * are fractions of the rectangle, and walls are grid cells of it. drawLegend is separate and
 * returns the height it used.
 */
package de.welranex.wlanheatmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.max

/**
 * Zeichnet den Grundriss (Hintergrundfoto gedämpft, Wandraster, Heatmap, Wände, Messpunkte).
 */
object PlanRenderer {

    /**
     * BG and TEXT are also used by ExportImage for its own background and title.
     */
    const val BG = 0xFF091428.toInt()
    const val GRID = 0xFF12294F.toInt()
    const val WALL = 0xFFF0F4FF.toInt()
    const val FRAME = 0xFF00D4FF.toInt()
    const val TEXT = 0xFFF0F4FF.toInt()

    /** Heatmap auf Zielauflösung aufbauen (Heat.render ist die teure Operation). */
    fun heatBitmap(points: List<Pt>, aspect: Float, wPx: Int): Bitmap? {
        // Without points there is no bitmap, and draw then skips the heat layer.
        if (points.isEmpty()) return null
        // Height follows the plan aspect and is at least 1 px. For example, 240 px wide at aspect
        // 1.25 gives 300 px.
        val h = max(1, (wPx * aspect).toInt())
        return Bitmap.createBitmap(Heat.render(points, aspect, wPx, h), wPx, h, Bitmap.Config.ARGB_8888)
    }

    /**
     * @param textPx Schriftgröße der Punktbeschriftung (RSSI-Wert) in Pixeln.
     * @param highlight Index eines hervorgehobenen Messpunkts (-1 = keiner).
     */
    fun draw(
        c: Canvas, r: RectF, p: Project, photo: Bitmap?,
        grid: Boolean, heat: Bitmap?, points: Boolean, textPx: Float, highlight: Int = -1,
    ) {
        val paint = Paint()
        paint.color = BG; paint.style = Paint.Style.FILL
        c.drawRect(r, paint)
        // Each wall cell is a COLS-by-ROWS share of the rect, e.g. about 58.3 px wide in a 1400 px
        // rect.
        val cw = r.width() / Const.COLS
        val ch = r.height() / Const.ROWS
        // The photo is drawn only when the project flag is set and a bitmap was loaded. Both
        // branches draw the same grid.
        if (p.photo && photo != null) {
            val pphoto = Paint(Paint.FILTER_BITMAP_FLAG)
            // Half opacity dims the photo so the heat colours and walls on top stay readable.
            pphoto.alpha = 128
            // A null source rect stretches the whole photo onto r, regardless of the photo's own
            // proportions.
            c.drawBitmap(photo, null, r, pphoto)
            if (grid) {
                paint.color = GRID; paint.strokeWidth = 1f; paint.style = Paint.Style.STROKE
                for (i in 1 until Const.COLS) c.drawLine(r.left + i * cw, r.top, r.left + i * cw, r.bottom, paint)
                for (j in 1 until Const.ROWS) c.drawLine(r.left, r.top + j * ch, r.right, r.top + j * ch, paint)
            }
        } else {
            if (grid) {
                paint.color = GRID; paint.strokeWidth = 1f; paint.style = Paint.Style.STROKE
                for (i in 1 until Const.COLS) c.drawLine(r.left + i * cw, r.top, r.left + i * cw, r.bottom, paint)
                for (j in 1 until Const.ROWS) c.drawLine(r.left, r.top + j * ch, r.right, r.top + j * ch, paint)
            }
        }

        // Filtering smooths the small heat bitmap when it is stretched to the plan size.
        if (heat != null) c.drawBitmap(heat, null, r, Paint(Paint.FILTER_BITMAP_FLAG))

        // Waende.
        val wp = Paint(Paint.ANTI_ALIAS_FLAG)
        // Wall stroke width follows canvas density: 2 px up to 160 dpi, 6 px at 480 dpi.
        wp.color = WALL; wp.style = Paint.Style.STROKE; wp.strokeWidth = max(1f, c.density / 160f) * 2f
        for (j in 0 until Const.ROWS) for (i in 0 until Const.COLS) {
            // Each wall cell is outlined on its own, so neighbouring wall cells share edge
            // strokes.
            if (p.wall(i, j)) c.drawRect(r.left + i * cw, r.top + j * ch, r.left + (i + 1) * cw, r.top + (j + 1) * ch, wp)
        }

        // Plan-Rahmen.
        paint.color = FRAME; paint.style = Paint.Style.STROKE; paint.strokeWidth = max(2f, textPx * 0.1f)
        // The frame goes on after the walls so it stays visible at the plan edge. Its width grows
        // with textPx, e.g. 3 px at textPx 30.
        c.drawRect(r, paint)

        if (points) drawPoints(c, r, p, textPx, highlight)
    }

    private fun drawPoints(c: Canvas, r: RectF, p: Project, textPx: Float, highlight: Int) {
        // Schwarzer Punktrand mit weißem Ring, damit die Punkte auf jeder Heatmap-Farbe sichtbar bleiben.
        val base = max(8f, 8f * (c.density / 160f))
        // At textPx 30 the ring adds 5 px. The base radius is 8 px at 160 dpi or below and larger
        // on denser canvases.
        val ring = max(1f, textPx / 12f) * 2f          // weißer Ring um den schwarzen Rand
        val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.FILL }
        val contour = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; style = Paint.Style.FILL }
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = BG; style = Paint.Style.STROKE; strokeWidth = max(3f, textPx * 0.28f)
            this.textSize = textPx; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT; style = Paint.Style.FILL
            this.textSize = textPx; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
        }
        p.points.forEachIndexed { idx, pt ->
            val cx = r.left + pt.x * r.width()
            val cy = r.top + pt.y * r.height()
            // Circles are painted largest first: the white ring, then the black contour at half
            // the ring width, then the RSSI colour at base radius. This leaves two visible bands
            // around the fill.
            c.drawCircle(cx, cy, base + ring, ringP)
            c.drawCircle(cx, cy, base + ring * 0.5f, contour)
            fill.color = Scale.pointColor(pt.rssi)
            c.drawCircle(cx, cy, base, fill)
            // Matching is by list index, so -1 or an out-of-range index highlights nothing.
            if (idx == highlight) {
                // Auswahlring um den hervorgehobenen Punkt.
                val sel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = TEXT; style = Paint.Style.STROKE; strokeWidth = max(2f, textPx * 0.12f)
                }
                c.drawCircle(cx, cy, base + textPx * 0.4f, sel)
            }
            val txt = pt.rssi.toString()
            // A dark stroked copy goes under the filled text and forms a halo behind the value.
            c.drawText(txt, cx, cy - base - textPx * 0.35f, halo)
            // The label baseline sits 0.35 textPx above the top of the filled circle, so the value
            // appears above the point rather than on it.
            c.drawText(txt, cx, cy - base - textPx * 0.35f, label)
        }
    }

    /**
     * Wärmeskala als 5 Farbstufen mit dBm-Beschriftung. Gibt die belegte Höhe zurück.
     */
    fun drawLegend(
        c: Canvas, left: Float, top: Float, width: Float, textPx: Float, textColor: Int,
    ): Float {
        // All vertical layout is relative to textPx. The caption comes first, the bar starts at
        // 1.5 textPx and is 1.1 textPx tall, and the labels sit 1.3 textPx below the bar.
        val barH = textPx * 1.1f
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor; textSize = textPx; typeface = Typeface.DEFAULT
        }
        val cats = Scale.colors
        // Labels run from weakest to strongest and are paired with colours only by index. Both bar
        // segments and labels split the width into fifths.
        val labels = arrayOf("< -90", "-80 bis -90", "-70 bis -80", "-60 bis -70", "> -60")

        // Endpunkte der Skala als Klartext.
        tp.textAlign = Paint.Align.LEFT
        c.drawText("schwach \u2192 stark", left, top + textPx, tp)

        // Farbbalken, eine Stufe je Fünftel der Breite.
        tp.textAlign = Paint.Align.CENTER
        tp.textSize = textPx * 0.78f
        val by = top + textPx * 1.5f
        for (i in cats.indices) {
            val bp = Paint().apply { color = cats[i] }
            c.drawRect(left + width * i / 5f, by, left + width * (i + 1) / 5f, by + barH, bp)
        }
        val br = Paint().apply { color = FRAME; style = Paint.Style.STROKE; strokeWidth = 1.5f }
        c.drawRect(left, by, left + width, by + barH, br)
        // Beschriftung pro Stufe.
        labels.forEachIndexed { i, label ->
            val lx = left + width * (i + 0.5f) / 5f
            val ly = by + barH + textPx * 1.3f
            c.drawText(label, lx, ly, tp)
        }
        // At textPx 30 this returns 45 + 33 + 54 = 132 px, which is half a textPx below the label
        // baseline.
        return textPx * 1.5f + barH + textPx * 1.8f
    }

}
