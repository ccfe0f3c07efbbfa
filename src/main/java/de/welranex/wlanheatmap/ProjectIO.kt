/*
 * Converts a Project to and from a line-based text format that starts with Const.MAGIC, followed
 * by key=value lines and one "pt=" line per point holding x;y;rssi;link;time. serialize writes the
 * fields in a fixed order. parse starts from a default Project and overwrites only the fields
 * whose lines it accepts, so a null text or a wrong first line yields the default project.
 */
package de.welranex.wlanheatmap

/**
 * Text-Projektformat: plain key=value, Punkte als Zeilen mit Semikolon.
 * Fremde Zeilen werden ignoriert. Grenzen bei Punktanzahl und Werten
 * schuetzen gegen kaputte Dateien.
 */
object ProjectIO {
    /**
     * Line breaks become spaces so that a name or SSID cannot spill onto extra lines, which parse
     * would read as new keys.
     */
    private fun clean(s: String) = s.replace('\n', ' ').replace('\r', ' ').trim()

    fun serialize(p: Project): String {
        val sb = StringBuilder()
        sb.append(Const.MAGIC).append("\nname=").append(clean(p.name)).append('\n')
        sb.append("photo=").append(if (p.photo) 1 else 0).append('\n')
        sb.append("aspect=").append(p.aspect).append('\n')
        sb.append("ssid=").append(clean(p.ssid)).append('\n')
        sb.append("walls=")
        for (w in p.walls) {
            // Writes one character per wall flag, so [true, false, true] becomes "101"; parse
            // accepts the string only if its length equals p.walls.size.
            sb.append(if (w) '1' else '0')
        }
        sb.append('\n')
        for (pt in p.points) {
            sb.append("pt=").append(pt.x).append(';').append(pt.y).append(';')
                .append(pt.rssi).append(';').append(pt.link).append(';')
                .append(pt.time).append('\n')
        }
        return sb.toString()
    }

    fun parse(text: String?): Project {
        val p = Project()
        if (text == null) return p
        val lines = text.split('\n')
        if (lines.isEmpty() || lines[0].trim() != Const.MAGIC) return p
        for (idx in 1 until lines.size) {
            val line = lines[idx].trimEnd('\r')
            // Splits at the first '=' only, so a value may itself contain '='.
            val eq = line.indexOf('=')
            if (eq < 0) continue
            val key = line.substring(0, eq)
            val value = line.substring(eq + 1)
            when (key) {
                "name" -> p.name = value.ifBlank { "Messung" }
                "photo" -> p.photo = value == "1"
                "aspect" -> value.toFloatOrNull()
                    ?.takeIf { it in 0.2f..5f }?.let { p.aspect = it }
                "ssid" -> p.ssid = value
                "walls" -> {
                    if (value.length == p.walls.size) {
                        for (i in value.indices) p.walls[i] = value[i] == '1'
                    }
                }
                "pt" -> {
                    // Points beyond Const.MAX_POINTS are dropped, but later non-point lines are
                    // still read.
                    if (p.points.size >= Const.MAX_POINTS) continue
                    val f = value.split(';')
                    if (f.size != 5) continue
                    val x = f[0].toFloatOrNull()
                    val y = f[1].toFloatOrNull()
                    val rssi = f[2].toIntOrNull()
                    val link = f[3].toIntOrNull()
                    val time = f[4].toLongOrNull()
                    if (x == null || y == null || rssi == null ||
                        link == null || time == null
                    ) continue
                    // NaN is rejected here because coerceIn would pass it through unchanged; other
                    // values are clamped, so x=1.3 is stored as 1f.
                    if (x.isNaN() || y.isNaN() || !Rssi.valid(rssi)) continue
                    p.points.add(Pt(x.coerceIn(0f, 1f), y.coerceIn(0f, 1f),
                        rssi, link, time))
                }
            }
        }
        return p
    }
}
