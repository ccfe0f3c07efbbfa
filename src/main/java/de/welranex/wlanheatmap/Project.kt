package de.welranex.wlanheatmap

/** Ein Messprojekt: Grundriss (Foto oder Wand-Editor) und Messpunkte. */
class Project {
    var name: String = "Messung"
    var aspect: Float = 4f / 3f
    /** true = Grundriss als Foto; der Wand-Editor ist dann inaktiv. */
    var photo: Boolean = false
    var ssid: String = ""

    /** true = Wand; false = frei. Raster 24×32, zeilenweise (Index = r*24 + c). */
    val walls: BooleanArray = BooleanArray(Const.COLS * Const.ROWS)
    val points: MutableList<Pt> = mutableListOf()

    /**
     * Out-of-range cells read as free.
     */
    fun wall(c: Int, r: Int): Boolean =
        c in 0 until Const.COLS && r in 0 until Const.ROWS && walls[r * Const.COLS + c]
    fun setWall(c: Int, r: Int, v: Boolean) {
        // Out-of-range writes are ignored.
        if (c in 0 until Const.COLS && r in 0 until Const.ROWS) walls[r * Const.COLS + c] = v
    }
    fun wallCount(): Int = walls.count { it }
}
