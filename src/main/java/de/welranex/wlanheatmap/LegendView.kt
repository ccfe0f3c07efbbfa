package de.welranex.wlanheatmap

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** Wärmeskala für die Live-Anzeige: Kategorien-Balken plus "schwach → stark"-Beschriftung. */
class LegendView(ctx: Context, private val textColor: Int) : View(ctx) {

    /**
     * scaledDensity follows the user's font scale.
     */
    private fun textPx(): Float = 12f * resources.displayMetrics.scaledDensity

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // Höhe der Legende aus der Schriftgröße plus 12 dp Abstand.
        val h = (textPx() * 4.6f + 12 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, wSpec), h)
    }

    override fun onDraw(canvas: Canvas) {
        val pad = 16f * resources.displayMetrics.density
        PlanRenderer.drawLegend(canvas, pad, 2f, width - 2 * pad, textPx(), textColor)
    }
}
