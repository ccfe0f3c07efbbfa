/*
 * Builds the PNG export file name from the day of the given date, which defaults to the current
 * time.
 */
package de.welranex.wlanheatmap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dateinamen für den Export. Einheitlich "WLAN-Heatmap_JJJJ-MM-TT.png".
 */
object ExportNames {
    fun png(now: Date = Date()): String {
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(now)
        return "WLAN-Heatmap_$date.png"
    }
}
