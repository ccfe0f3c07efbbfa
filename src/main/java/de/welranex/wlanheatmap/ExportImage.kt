/*
 * Renders a project into one new bitmap from top to bottom at fixed pixel offsets. It draws a bold
 * title, then the plan with photo, heatmap and points, then the RSSI legend, then two footer lines
 * with the point count, the given date string and Const.VERSION. The plan height decides where the
 * legend and footer land.
 */
package de.welranex.wlanheatmap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Teilbares Einzel-PNG: Plan mit Heatmap, Wärmeskala (RSSI) und Signaturzeile "DW WLAN-Heatmap x.y.z".
 * Feste Breite 1480 px, Höhe passt sich dem Seitenverhältnis des Grundrisses an.
 */
object ExportImage {

    fun render(p: Project, photo: Bitmap?, date: String): Bitmap {
        val w = 1480
        // The plan box is 1400 px wide and its height follows p.aspect. With aspect 1.25 it is
        // 1750 px, and the image is 2200 px tall including 450 px for title, legend and footer.
        val planH = (1400f * p.aspect).toInt()
        val h = planH + 450
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(PlanRenderer.BG)
        val text = Paint(Paint.ANTI_ALIAS_FLAG)

        // Titelzeile
        text.color = PlanRenderer.TEXT
        text.textSize = 44f
        text.typeface = Typeface.DEFAULT_BOLD
        c.drawText("WLAN-Heatmap", 40f, 62f, text)

        val r = RectF(40f, 90f, 1440f, 90f + planH)
        // The heat layer is computed only 240 px wide and stretched into the plan rect, which
        // keeps the costly Heat.render small.
        PlanRenderer.draw(c, r, p, photo,
            grid = false,
            heat = PlanRenderer.heatBitmap(p.points, p.aspect, 240),
            points = true,
            textPx = 30f)

        val ly = 90f + planH + 20f
        PlanRenderer.drawLegend(c, 40f, ly, 1400f, 30f, PlanRenderer.TEXT)

        // Fußzeile
        val foot = Paint(Paint.ANTI_ALIAS_FLAG)
        foot.color = 0xFF4A5560.toInt()
        foot.textSize = 26f
        val fy = ly + 230f
        c.drawText("Signalstärke (RSSI) in dBm am Messpunkt. Farben zwischen den Punkten sind geschätzt.", 40f, fy, foot)
        c.drawText("${p.points.size} Messpunkte, Stand $date. DW WLAN-Heatmap ${Const.VERSION}, heatmap-app.example", 40f, fy + 36f, foot)
        return bmp
    }
}
