/*
 * Plain JUnit checks, with no Android runtime, of the pure helpers that the screen uses: Heat
 * interpolation, confidence, hit testing and rendering; Rssi validity, median and labels; Scale
 * colours; CSV and file names; the wall history; the wall grid bounds; statistics; and the project
 * file format. The two shared points a and b lie on one row, 0.4 of the width apart, at -50 and
 * -90 dBm. The tests build their own inputs and share no other state.
 */
package de.welranex.wlanheatmap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.TimeZone

/** The rules the jobs rest on, one group a part. */
class RulesTest {
    private val a = Pt(0.2f, 0.5f, -50, 0, 0L)
    private val b = Pt(0.6f, 0.5f, -90, 0, 0L)

    @Test
    fun heatInterpolatesFadesAndHits() {
        assertNull(Heat.interpolate(emptyList(), 0.5f, 0.5f, 1f))
        // Exactly on a point, the estimate is that point's own value, with no blending.
        assertEquals(-50f, Heat.interpolate(listOf(a, b), 0.2f, 0.5f, 1f)!!, 0f)
        // At the midpoint both points weigh the same, so the estimate is the mean of -50 and -90.
        assertEquals(-70f, Heat.interpolate(listOf(a, b), 0.4f, 0.5f, 1f)!!, 0.01f)
        // one third of the way: the nearer point weighs four times as much
        assertEquals(-58f, Heat.interpolate(listOf(a, b), 0.2f + 0.4f / 3f, 0.5f, 1f)!!, 0.01f)
        // y distances count in plan-width units: 0.1 of the height at aspect 2 is 0.2
        assertEquals(0.2f, Heat.nearestDistance(listOf(a), 0.2f, 0.6f, 2f), 1e-5f)
        assertEquals(1f, Heat.confidence(Heat.NEAR), 0f)
        assertEquals(0.5f, Heat.confidence(0.21f), 1e-5f)
        assertEquals(0f, Heat.confidence(Heat.FAR), 0f)
        // With no points, nearestDistance must come out at FAR or beyond, since its confidence is
        // 0.
        assertEquals(0f, Heat.confidence(Heat.nearestDistance(emptyList(), 0f, 0f, 1f)), 0f)
        // The tap is 0.04 from b, so hit returns b's index, 1.
        assertEquals(1, Heat.hit(listOf(a, b), 0.64f, 0.5f, 1f))
        // 0.03 of the height at aspect 2 is 0.06 in width units. That is outside the hit radius,
        // so -1 means no point was hit.
        assertEquals(-1, Heat.hit(listOf(a, b), 0.2f, 0.53f, 2f))
        val heat = Heat.render(listOf(a), 1f, 10, 10)
        // Column 2, row 5 of the 10 × 10 image is where a lies. Its alpha byte is read via the top
        // 8 bits.
        assertEquals(175, heat[5 * 10 + 2] ushr 24)
        // The far corner stays fully transparent.
        assertEquals(0, heat[9 * 10 + 9])
    }

    @Test
    fun rssiRangeMedianLabelsAndNetworks() {
        // Valid readings run from -119 to -1.
        assertTrue(Rssi.valid(-1) && Rssi.valid(-119))
        assertFalse(Rssi.valid(0) || Rssi.valid(-120) || Rssi.valid(Rssi.INVALID))
        // Invalid values are dropped before the median: 0 goes, leaving -70, -60 and -50, whose
        // middle is -60.
        assertEquals(-60, Rssi.median(listOf(-70, -50, -60, 0)))
        // An even count averages the middle pair: -60 and -50 give -55.
        assertEquals(-55, Rssi.median(listOf(-60, -50, -127)))
        // When every value is invalid the result is null, not a number.
        assertNull(Rssi.median(listOf(0, -127)))
        // Each label band ends at a multiple of 10: -50 and above, -60, -70, -80, then anything
        // weaker.
        assertEquals(listOf("sehr gut", "gut", "gut", "ausreichend", "ausreichend", "schwach", "schwach", "sehr schwach"),
            listOf(-50, -51, -60, -61, -70, -71, -80, -81).map { Rssi.label(it) })
        assertEquals("Heim", Rssi.cleanSsid(" \"Heim\" "))
        // The platform's placeholder for an unknown name becomes empty, just like null.
        assertEquals("", Rssi.cleanSsid("<unknown ssid>"))
        assertEquals("", Rssi.cleanSsid(null))
        assertTrue(Rssi.networkChanged("Heim", "Gast"))
        // A change is reported only when both names are known and they differ.
        assertFalse(Rssi.networkChanged("", "Gast") || Rssi.networkChanged("Heim", "") || Rssi.networkChanged("Heim", "Heim"))
    }

    @Test
    fun scaleStepsAndBlendsColours() {
        // Point colours step at -60, -70, -80 and -90: a value on a boundary takes the stronger
        // colour.
        assertEquals(listOf(4, 3, 3, 2, 2, 1, 1, 0).map { Scale.colors[it] },
            listOf(-59, -60, -70, -71, -80, -81, -90, -91).map { Scale.pointColor(it) })
        // Values past the ends are clamped to the first and last colour.
        assertEquals(Scale.colors[0], Scale.color(-100f))
        assertEquals(Scale.colors[4], Scale.color(-40f))
        assertEquals(Scale.colors[2], Scale.color(-70f))
        // half way from 0xFF00D4FF to 0xFF00FFAA, in the last segment
        assertEquals(0xFF00EAD5.toInt(), Scale.color(-55f))
    }

    @Test
    fun csvHasHeaderPercentsAndEmptyLinkRate() {
        // Coordinates become percent with one decimal, and a link rate of 0 leaves its column
        // empty.
        val csv = ExportCsv.build(listOf(Pt(0.253f, 1f, -61, 0, 0L), Pt(0f, 0.5f, -40, 866, 0L))).split("\r\n")
        assertEquals(ExportCsv.HEADER, csv[0])
        assertTrue(csv[1].startsWith("1;25.3;100.0;-61;ausreichend;;"))
        assertTrue(csv[2].startsWith("2;0.0;50.0;-40;sehr gut;866;"))
        // Every row ends with CRLF, so the split leaves an empty last piece.
        assertEquals("", csv[3])
    }

    @Test
    fun exportNameCarriesTheDate() {
        val day = Calendar.getInstance(TimeZone.getDefault()).apply { clear(); set(2026, Calendar.MARCH, 5, 23, 59) }.time
        // 23:59 local time still gives the 5th, so the name uses the day in the default time zone.
        assertEquals("WLAN-Heatmap_2026-03-05.png", ExportNames.png(day))
    }

    @Test
    fun wallHistoryIsBoundedAndUndoesTheLastStroke() {
        val stack = mutableListOf<BooleanArray>()
        val walls = BooleanArray(3)
        // Pushes MAX + 1 snapshots, and only the first has cell 0 set.
        for (i in 0..WallHistory.MAX) WallHistory.push(stack, BooleanArray(3) { it == 0 && i == 0 })
        assertEquals(WallHistory.MAX, stack.size)
        // The stack is capped at MAX by dropping the oldest entry, so the one snapshot with cell 0
        // set is gone.
        assertFalse(stack[0][0])
        WallHistory.push(stack, booleanArrayOf(true, false, true))
        // Undo copies the newest snapshot into walls and reports success.
        assertTrue(WallHistory.undo(stack, walls))
        assertTrue(walls[0] && walls[2])
        assertFalse(WallHistory.undo(mutableListOf(), walls))
        // An empty history or a snapshot of the wrong size, here 2 for a 3-cell grid, changes
        // nothing and returns false.
        assertFalse(WallHistory.undo(mutableListOf(BooleanArray(2)), walls))
    }

    @Test
    fun wallsOutsideTheGridAreFree() {
        val p = Project()
        // Only (23, 31) is inside the 24 × 32 grid. Writes outside it are ignored, and reads
        // outside it give false.
        p.setWall(24, 0, true); p.setWall(0, -1, true); p.setWall(23, 31, true)
        assertEquals(1, p.wallCount())
        assertTrue(p.wall(23, 31))
        assertFalse(p.wall(-1, 0) || p.wall(0, 32))
    }

    @Test
    fun statsSummarise() {
        assertEquals("Noch keine Messpunkte.", Stats.summary(emptyList()))
        // The mean of -50 and -90 is -70.
        assertEquals("2 Messpunkte. Schwächster -90 dBm, stärkster -50 dBm, Mittel -70", Stats.summary(listOf(a, b)))
    }

    @Test
    fun projectFileKeepsEverythingAndSkipsWhatIsBroken() {
        val p = Project().apply {
            name = "Büro\nOG"; photo = true; aspect = 0.75f; ssid = "Heim"; setWall(5, 6, true)
            points.add(Pt(0.1f, 0.9f, -55, 72, 1234567L))
        }
        // The CRLF line endings must parse the same as LF, and the newline in the name comes back
        // as a space.
        val back = ProjectIO.parse(ProjectIO.serialize(p).replace("\n", "\r\n"))
        assertEquals("Büro OG", back.name)
        assertTrue(back.photo)
        assertEquals(0.75f, back.aspect, 0f)
        assertEquals("Heim", back.ssid)
        assertTrue(back.wall(5, 6) && back.wallCount() == 1)
        assertEquals(p.points, back.points)

        // Without the leading Const.MAGIC line the ssid stays empty, even though an ssid line is
        // present.
        assertTrue(ProjectIO.parse("name=X\nssid=Heim").ssid.isEmpty())
        // Each line tests one rule: an unknown key, an aspect out of range, a non-numeric
        // coordinate, an RSSI out of range, too few fields, coordinates outside 0–1, and 401
        // usable points.
        val text = Const.MAGIC + "\nfoo=1\naspect=9\npt=0.5;x;-50;0;0\npt=0.5;0.5;-130;0;0\npt=0.5;0.5;-50;0\n" +
            "pt=1.5;-2;-50;0;0\n" + "pt=0.5;0.5;-60;0;0\n".repeat(400)
        val q = ProjectIO.parse(text)
        // The aspect of 9 is refused, which leaves the default 4/3.
        assertEquals(4f / 3f, q.aspect, 0f)
        assertEquals(400, q.points.size)
        // Four broken pt lines are skipped. The out-of-range one is clamped to (1, 0) and kept
        // first, and the 401 usable points are cut to the first 400.
        assertEquals(Pt(1f, 0f, -50, 0, 0L), q.points[0])
    }
}
