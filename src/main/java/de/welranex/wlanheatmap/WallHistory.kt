package de.welranex.wlanheatmap

/**
 * Wand-Undo als Snapshot-Stack mit hoechstens MAX Eintraegen.
 */
object WallHistory {
    const val MAX = 40

    fun push(stack: MutableList<BooleanArray>, walls: BooleanArray) {
        stack.add(walls.copyOf())
        while (stack.size > MAX) stack.removeAt(0)
    }

    /** Stellt den letzten Stand in walls her, gibt zurueck ob er uebernommen wurde */
    fun undo(stack: MutableList<BooleanArray>, walls: BooleanArray): Boolean {
        if (stack.isEmpty()) return false
        val prev = stack.removeAt(stack.lastIndex)
        if (prev.size != walls.size) return false
        prev.copyInto(walls)
        return true
    }
}
