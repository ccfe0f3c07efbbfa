package de.welranex.wlanheatmap

import kotlin.math.roundToInt

object Rssi {
    const val INVALID = -127

    fun valid(v: Int) = v in -119..-1

    /** Median der gueltigen Werte */
    fun median(values: List<Int>): Int? {
        val v = values.filter { valid(it) }.sorted()
        if (v.isEmpty()) return null
        val mid = v.size / 2
        return if (v.size % 2 == 1) v[mid] else ((v[mid - 1] + v[mid]) / 2.0).roundToInt()
    }

    /** Deutsche Einstufung der Signalstaerke */
    fun label(v: Int) = when {
        v >= -50 -> "sehr gut"
        v >= -60 -> "gut"
        v >= -70 -> "ausreichend"
        v >= -80 -> "schwach"
        else -> "sehr schwach"
    }

    /**
     * SSID bereinigen:
     *  0. null wird zu ""
     *  1. <unknown ssid> wird zu ""
     *  2. umschliessende Anfuehrungszeichen werden entfernt
     */
    fun cleanSsid(raw: String?): String {
        var s = raw?.trim() ?: return ""
        if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length - 1)
        }
        if (s.equals("<unknown ssid>", ignoreCase = true) || s == "") return ""
        return s
    }

    /**
     * SSID-Wechsel-Pruefung.
     * Nur ein Wechsel zwischen zwei gleichzeitig bekannten, verschiedenen
     * Namen zaehlt als Wechsel.
     */
    fun networkChanged(projectSsid: String, nowSsid: String): Boolean =
        projectSsid.isNotEmpty() && nowSsid.isNotEmpty() && projectSsid != nowSsid
}
