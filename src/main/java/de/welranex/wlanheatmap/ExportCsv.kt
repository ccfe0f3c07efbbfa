/*
 * Turns the measurement points into semicolon-separated text: one header row, then one
 * CRLF-terminated row per point in list order.
 */
package de.welranex.wlanheatmap

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CSV-Export aller Messpunkte.
 * Dezimaltrennzeichen ist der Punkt.
 */
object ExportCsv {

    const val HEADER = "nr;x_prozent;y_prozent;rssi_dbm;bewertung;verbindungsrate_mbit_s;zeit_lokal"

    fun build(points: List<Pt>): String {
        // SimpleDateFormat uses the device's default time zone, so times come out as local
        // wall-clock time.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        val sb = StringBuilder()
        sb.append(HEADER).append("\r\n")
        for ((i, pt) in points.withIndex()) {
            // Rows are numbered from 1. Coordinates stored as fractions become percent with one
            // decimal and a dot, e.g. x 0.4567 gives 45.7. A link rate of 0 or below leaves that
            // field empty.
            sb.append(i + 1).append(';')
                .append(String.format(Locale.ROOT, "%.1f", pt.x * 100f)).append(';')
                .append(String.format(Locale.ROOT, "%.1f", pt.y * 100f)).append(';')
                .append(pt.rssi).append(';')
                .append(Rssi.label(pt.rssi)).append(';')
                .append(if (pt.link > 0) pt.link.toString() else "").append(';')
                .append(fmt.format(Date(pt.time))).append("\r\n")
        }
        return sb.toString()
    }
}
