/*
 * Summarises points as a count plus the weakest, strongest and rounded mean RSSI; empty input
 * returns early because minOf and maxOf throw on an empty list.
 */
package de.welranex.wlanheatmap

import kotlin.math.roundToInt

object Stats {
    fun summary(points: List<Pt>): String {
        if (points.isEmpty()) return "Noch keine Messpunkte."
        val min = points.minOf { it.rssi }
        val max = points.maxOf { it.rssi }
        val avg = points.map { it.rssi }.average().roundToInt()
        return "${points.size} Messpunkte. Schw\u00e4chster $min dBm, " +
            "st\u00e4rkster $max dBm, Mittel $avg"
    }
}
