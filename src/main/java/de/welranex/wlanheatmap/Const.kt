package de.welranex.wlanheatmap

/**
 * App-Konstanten.
 */
object Const {
    /**
     * Shown in the PNG footer line of the export.
     */
    const val VERSION = "1.1.1"

    /** Kennung der Projektdateien. */
    const val MAGIC = "DWHM1"

    /** Geometrie der Wandmaske. */
    const val COLS = 24
    const val ROWS = 32

    /** Maximale Anzahl Messpunkte. */
    const val MAX_POINTS = 400
}
