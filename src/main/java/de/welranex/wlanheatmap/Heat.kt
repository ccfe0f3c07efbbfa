package de.welranex.wlanheatmap

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Heatmap-Berechnung: inverse-distance weighting (IDW, Potenz 2) über alle Messpunkte,
 * mit Distanz im Kartenverhältnis-korrigierten Raum.
 */
object Heat {
    /** Bis NEAR volle Deckkraft, ab FAR wird keine Interpolationsfarbe mehr gemalt. */
    const val NEAR = 0.12f
    /**
     * Distances are in plan-width units. FAR = 0.30 is 30 % of the plan width.
     */
    const val FAR  = 0.30f

    private fun dist(ax: Float, ay: Float, bx: Float, by: Float, aspect: Float): Float {
        val dx = ax - bx
        // x and y are fractions of width and height. Multiplying dy by aspect (height/width) makes
        // one unit the same length on both axes.
        val dy = (ay - by) * aspect
        return sqrt(dx * dx + dy * dy)
    }

    /** Interpolierter RSSI an einem Punkt (null ohne Messwerte). */
    fun interpolate(points: List<Pt>, x: Float, y: Float, aspect: Float): Float? {
        if (points.isEmpty()) return null
        var num = 0.0
        var den = 0.0
        for (p in points) {
            val d = dist(x, y, p.x, p.y, aspect)
            // On a measurement point its own value is returned exactly, which also avoids dividing
            // by zero.
            if (d < 1e-4f) return p.rssi.toFloat()
            // Power-2 weights: d = 0.1 gives 100 and d = 0.2 gives 25, so the closer point counts
            // four times as much.
            val w = 1.0 / (d.toDouble() * d.toDouble())
            num += w * p.rssi
            den += w
        }
        return (num / den).toFloat()
    }

    /** Distanz zum nächsten Messpunkt (kartenverhältnis-korrigiert). */
    fun nearestDistance(points: List<Pt>, x: Float, y: Float, aspect: Float): Float {
        // An empty list returns MAX_VALUE, which confidence maps to 0.
        var best = Float.MAX_VALUE
        for (p in points) best = min(best, dist(x, y, p.x, p.y, aspect))
        return best
    }

    /**
     * Linear fade between NEAR and FAR. For example, dmin 0.21 gives 0.5.
     */
    fun confidence(dmin: Float): Float = when {
        dmin <= NEAR -> 1f
        dmin >= FAR  -> 0f
        else         -> 1f - (dmin - NEAR) / (FAR - NEAR)
    }

    /** Heatmap als ARGB-Pixelfeld der Größe w x h; die Deckkraft sinkt mit dem Abstand zum nächsten Messpunkt. */
    fun render(points: List<Pt>, aspect: Float, w: Int, h: Int, maxAlpha: Int = 175): IntArray {
        val out = IntArray(w * h)
        if (points.isEmpty() || w <= 0 || h <= 0) return out
        for (j in 0 until h) {
            // Sample at pixel centres.
            val y = (j + 0.5f) / h
            for (i in 0 until w) {
                val x = (i + 0.5f) / w
                val conf = confidence(nearestDistance(points, x, y, aspect))
                val alpha = (maxAlpha * conf).roundToInt()
                // Transparent pixels skip the costly interpolation and stay 0.
                if (alpha <= 0) continue
                val rssi = interpolate(points, x, y, aspect) ?: continue
                out[j * w + i] = (alpha shl 24) or (Scale.color(rssi) and 0x00FFFFFF)
            }
        }
        return out
    }

    /** Treffererkennung: Index des nächstgelegenen Messpunkts innerhalb radius, sonst -1. */
    fun hit(points: List<Pt>, x: Float, y: Float, aspect: Float, radius: Float = 0.05f): Int {
        var idx = -1
        var best = radius
        for ((i, p) in points.withIndex()) {
            val d = dist(x, y, p.x, p.y, aspect)
            // `<=` includes the radius. On equal distances the later index wins.
            if (d <= best) { best = d; idx = i }
        }
        return idx
    }
}
