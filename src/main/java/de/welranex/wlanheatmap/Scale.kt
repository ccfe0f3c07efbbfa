/*
 * Maps RSSI in dBm to ARGB colours from one five-entry palette. pointColor picks a discrete step,
 * while color blends linearly between neighbouring entries placed at -90, -80, -70, -60 and -50
 * dBm.
 */
package de.welranex.wlanheatmap

import kotlin.math.roundToInt

object Scale {
    const val MIN = -90
    const val MAX = -50
    val colors: IntArray = intArrayOf(0xFF8899BB.toInt(), 0xFFFF5577.toInt(), 0xFFF0C040.toInt(), 0xFF00D4FF.toInt(), 0xFF00FFAA.toInt())

    /** Punktfarbe in fuenf Stufen */
    fun pointColor(dbm: Int): Int = when {
        dbm > -60 -> colors[4]
        dbm >= -70 -> colors[3]
        dbm >= -80 -> colors[2]
        dbm >= -90 -> colors[1]
        else -> colors[0]
    }

    // Lineare Interpolation eines Farbkanals, begrenzt auf 0..255.
    private fun lerp(a: Int, b: Int, t: Float): Int =
        (a + (b - a) * t).roundToInt().coerceIn(0, 255)

    // Kontinuierliche Farbe zwischen den Stuetzstellen.
    private val stops = intArrayOf(-90, -80, -70, -60, -50)

    fun color(dbm: Float): Int {
        if (dbm <= stops[0]) return colors[0]
        if (dbm >= stops[stops.size - 1]) return colors[colors.size - 1]
        var seg = 0
        // For dbm=-65 the loop stops at seg=2 because -65 < -60, and t=(-65+70)/10=0.5, giving the
        // midpoint of colors[2] and colors[3]; the stops.size-2 cap keeps seg+1 in range.
        while (seg < stops.size - 2 && dbm >= stops[seg + 1]) seg++
        val t = (dbm - stops[seg]) / (stops[seg + 1] - stops[seg])
        val a = colors[seg]
        val b = colors[seg + 1]
        val r = lerp(a shr 16 and 0xFF, b shr 16 and 0xFF, t)
        val g = lerp(a shr 8 and 0xFF, b shr 8 and 0xFF, t)
        val bl = lerp(a and 0xFF, b and 0xFF, t)
        return 0xFF shl 24 or (r shl 16) or (g shl 8) or bl
    }
}
