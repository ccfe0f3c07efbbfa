package de.welranex.wlanheatmap

/**
 * Ein Messpunkt. x und y sind Anteile von 0f bis 1f, nicht Pixel.
 */
data class Pt(val x: Float, val y: Float, val rssi: Int, val link: Int, val time: Long)
