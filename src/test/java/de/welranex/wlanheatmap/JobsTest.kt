/*
 * Robolectric tests that start MainActivity, work it only through its views and dialogs, and then
 * check the Project held by the single PlanView, the latest toast, started pickers and files in
 * the app's storage. Screen.wifi sets the connection info that the activity reads, and seed writes
 * project.dwhm. Both must run before Screen.start wherever the opening state matters. Every click,
 * touch or dialog press is followed by Screen.idle so that work posted to the main looper has run
 * before the next assertion. Pickers are answered through the shadow activity with file URIs in
 * the cache directory.
 */
package de.welranex.wlanheatmap

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** One test a job of the screen, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class JobsTest {
    /**
     * Read on each use instead of being stored, so it always gives the application that
     * Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The cast throws if no alert dialog has been shown yet, which makes a missing confirmation
     * fail the test at once.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Idles after the click so that whatever the button handler posts has run before the caller
     * asserts.
     */
    private fun press(which: Int) { dialog().getButton(which).performClick(); Screen.idle() }
    /**
     * This is null until some toast has appeared, and the photo test polls on that.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Saves a project the way the app does, before the screen starts. */
    private fun seed(vararg pts: Pt) = File(app.filesDir, "project.dwhm")
        .writeText(ProjectIO.serialize(Project().apply { points.addAll(pts); ssid = "Heimnetz"; setWall(0, 0, true) }))

    /** Lets the six samples run, reading the given values one after another. */
    private fun samples(vararg rssi: Int, ssid: String = "Heimnetz") = rssi.forEach { Screen.wifi(it, ssid); Screen.idle(500) }

    @Test
    fun drawEraseUndoAndClearWalls() {
        val root = Screen.start().get().window.decorView
        val plan = Screen.plan(root)
        // With the 24-column by 32-row grid checked in RulesTest, 0.1 and 0.5 of the width land in
        // columns 2 and 12, so the stroke sets cells 2 to 12: 11 walls.
        Screen.touch(root, 0.1f to 0.1f, 0.5f to 0.1f)
        assertEquals(11, plan.project.wallCount())
        Screen.click(root, "Radierer")
        // Erasing columns 2 to 7 (0.3 × 24 = 7.2) removes 6 of the 11 cells, leaving 5.
        Screen.touch(root, 0.1f to 0.1f, 0.3f to 0.1f)
        assertEquals(5, plan.project.wallCount())
        // One undo brings back all 6 erased cells, so the whole erase stroke is a single history
        // step.
        Screen.click(root, "Rückgängig")
        assertEquals(11, plan.project.wallCount())
        Screen.click(root, "Raster leeren")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, plan.project.wallCount())
        // Once the grid is cleared the undo button must be disabled, so clearing leaves nothing
        // that can be undone.
        assertFalse(Screen.all(root).first { it.contentDescription == "Letzte gezeichnete Wand rückgängig machen" }.isEnabled)
    }

    @Test
    fun harmlessMistakesAreToldNotDone() {
        // Wi-Fi is switched off before start, so the first status line already shows the invalid
        // reading.
        Screen.wifi(null)
        val root = Screen.start().get().window.decorView
        assertEquals("WLAN: kein gültiger Signalwert", Screen.text(root, "WLAN"))
        Screen.click(root, "Raster leeren")
        assertEquals("Das Raster ist schon leer.", toast())
        Screen.click(root, "Export PNG/CSV")
        // Item 1 is CSV, as in exportCsvWritesOneRowAPoint. With no points the app only shows a
        // toast and opens no save picker.
        shadowOf(dialog()).clickOnItem(1); Screen.idle()
        assertEquals("Zuerst Messpunkte erfassen.", toast())
        Screen.click(root, "Messen")
        Screen.touch(root, 0.5f to 0.5f)
        Screen.click(root, "Am ausgewählten Punkt messen")
        // This is the same dialog that the measuring test answers with its negative button before
        // sampling. Here sampling finds no Wi-Fi and stores nothing.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(toast().startsWith("Kein WLAN verbunden."))
        assertTrue(Screen.plan(root).project.points.isEmpty())
    }

    @Test
    fun photoBecomesThePlanAndGoesAgain() {
        // The seeded point lets the test check that loading a photo drops existing points.
        seed(Pt(0.5f, 0.5f, -60, 144, 1L))
        val jpg = File(app.cacheDir, "foto.jpg")
        jpg.outputStream().use { Bitmap.createBitmap(3400, 1700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // With the 90° EXIF rotation, the 3400 × 1700 pixels become a 1700 wide, 3400 high plan,
        // which is the aspect of 2 (height over width) expected below.
        ExifInterface(jpg.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        val activity = Screen.start().get()
        val root = activity.window.decorView
        val plan = Screen.plan(root)
        Screen.click(root, "Foto laden")
        press(AlertDialog.BUTTON_POSITIVE)
        // Reading nextStartedActivityForResult consumes the recorded start, so each picker is
        // fetched exactly once.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        // Waits up to 200 rounds of 50 ms until the photo flag flips, idling the looper each round
        // so the result can be delivered.
        repeat(200) { if (!plan.project.photo) { Thread.sleep(50); Screen.idle() } }
        assertEquals(2f, plan.project.aspect, 0.01f)
        // The rotated image is kept scaled to a height of 1600, both in memory and in plan.jpg.
        assertEquals(1600, plan.photo!!.height)
        assertTrue(plan.project.points.isEmpty())
        assertEquals(1600, BitmapFactory.decodeFile(File(app.filesDir, "plan.jpg").path).height)
        // At 100 × 600 the height is six times the width. Such an image must be refused with a
        // toast, keeping the earlier aspect of 2.
        jpg.outputStream().use { Bitmap.createBitmap(100, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        // Here no dialog is answered before the picker is read, unlike the first load.
        Screen.click(root, "Anderes Foto laden")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpg)))
        // Polls until a toast appears, the same way the photo flag was awaited above.
        repeat(200) { if (toast() == null) { Thread.sleep(50); Screen.idle() } }
        assertTrue(toast().startsWith("Das Bild hat ein zu extremes Seitenverhältnis"))
        assertEquals(2f, plan.project.aspect, 0.01f)
        Screen.click(root, "Foto entfernen")
        press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(plan.project.photo)
        // Without a photo the plan falls back to an aspect of 4/3.
        assertEquals(4f / 3f, plan.project.aspect, 0.001f)
    }

    @Test
    fun liveLineFollowsTheSignalAndShowsTheName() {
        Screen.wifi(-57)
        val root = Screen.start().get().window.decorView
        // Clicks the status line itself, found by its prefix, and this brings up a line that
        // starts with the network name.
        Screen.click(root, Screen.text(root, "WLAN · "))
        assertTrue(Screen.text(root, "Heimnetz").startsWith("Heimnetz · -57 dBm · gut"))
        Screen.wifi(-75)
        // Idles 1.5 s of looper time so that the later reading of -75 reaches the displayed line
        // without any further user action.
        Screen.idle(1500)
        assertTrue(Screen.text(root, "Heimnetz").startsWith("Heimnetz · -75 dBm · schwach"))
    }

    @Test
    fun measureStoresTheMedianOfSixSamples() {
        Screen.wifi(-50)
        val root = Screen.start().get().window.decorView
        val plan = Screen.plan(root)
        Screen.click(root, "Messen")
        Screen.touch(root, 0.25f to 0.75f)
        val fab = Screen.all(root).first { it.contentDescription == "Am ausgewählten Punkt messen" }
        assertEquals(View.VISIBLE, fab.visibility)
        fab.performClick(); Screen.idle()
        press(AlertDialog.BUTTON_NEGATIVE)
        // The expected -67 is the mean of the middle pair -54 and -80. That holds when the -50
        // read at the moment of measuring is one of the six samples and the final -84 is not.
        samples(-52, -54, -80, -82, -84, -84)
        assertEquals("-67 dBm gespeichert", toast())
        val pt = plan.project.points.single()
        assertEquals(0.25f, pt.x, 0.01f); assertEquals(0.75f, pt.y, 0.01f)
        // 144 is the default link speed that Screen.wifi hands to the connection info.
        assertEquals(144, pt.link)
        assertEquals("Heimnetz", plan.project.ssid)
        // The value above the point has a dark halo: no pure white between the digits and the point's white ring.
        val shot = Bitmap.createBitmap(plan.width, plan.height, Bitmap.Config.ARGB_8888).also { plan.draw(Canvas(it)) }
        val (x, y) = Screen.at(plan, 0.25f to 0.75f)
        // Scans a 61-pixel-wide band from 23 to 48 pixels above the point's centre.
        assertFalse((-30..30).any { i -> (23..48).any { shot.getPixel(x.toInt() + i, y.toInt() - it) == Color.WHITE } })
    }

    @Test
    fun pointIsMeasuredAgainThenDeleted() {
        seed(Pt(0.5f, 0.5f, -60, 144, 1L))
        // With the location permission granted and the network named "Gast", re-measuring runs
        // into the network check rather than a permission question.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Screen.wifi(-80, "Gast")
        val root = Screen.start().get().window.decorView
        val plan = Screen.plan(root)
        Screen.click(root, "Messen")
        Screen.touch(root, 0.5f to 0.5f)
        // Tapping an existing point in measure mode opens a dialog titled with its stored value
        // and label.
        assertEquals("-60 dBm (gut)", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        samples(-80, -80, -80, -80, -80, -80, ssid = "Gast")
        // The project's network is Heimnetz and the new samples come from Gast, so a confirmation
        // is asked before the value is replaced.
        assertEquals("Anderes WLAN", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(-80, plan.project.points.single().rssi)
        Screen.touch(root, 0.5f to 0.5f)
        // On the same point dialog, the negative button deletes the point.
        press(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(plan.project.points.isEmpty())
        assertEquals("Noch keine Messpunkte.", Screen.text(root, "Noch"))
    }

    @Test
    fun heatmapTapToastsTheEstimate() {
        seed(Pt(0.5f, 0.5f, -60, 144, 1L), Pt(0.7f, 0.5f, -80, 144, 1L))
        val root = Screen.start().get().window.decorView
        Screen.click(root, "Heatmap")
        Screen.touch(root, 0.6f to 0.5f)
        // The tap lies halfway between a -60 and a -80 point, so both weigh the same and the
        // estimate is their mean, -70.
        assertEquals("Geschätzt ca. -70 dBm (ausreichend)", toast())
        Screen.touch(root, 0.05f to 0.05f)
        // The corner is too far from either point for any estimate, so only a notice is shown.
        assertEquals("Zu weit von Messpunkten entfernt, keine Schätzung.", toast())
    }

    /** Chooses the format in the export dialog and answers the save picker with a file. */
    private fun export(item: Int, name: String): Pair<File, View> {
        // The point at 0.253 shows up as 25.3 in the CSV. The link rate 0 of the second point must
        // give an empty cell.
        seed(Pt(0.253f, 0.5f, -60, 144, 1L), Pt(0.7f, 0.5f, -80, 0, 1L))
        val activity = Screen.start().get()
        val root = activity.window.decorView
        Screen.click(root, "Export PNG/CSV")
        shadowOf(dialog()).clickOnItem(item); Screen.idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        // The suggested file name must carry the date pattern that the caller passes in.
        assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex(name)))
        val out = File(app.cacheDir, "export")
        // Answers the save picker with a plain file, so the written bytes can be read back
        // directly.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        Screen.idle()
        return out to root
    }

    @Test
    fun exportPngWritesTheImage() {
        val (out, root) = export(0, "WLAN-Heatmap_\\d{4}-\\d\\d-\\d\\d\\.png")
        assertEquals(1480, BitmapFactory.decodeFile(out.path).width)
        assertTrue(Screen.text(root, "PNG").startsWith("PNG gespeichert"))
    }

    @Test
    fun exportCsvWritesOneRowAPoint() {
        val (out, root) = export(1, "wlan-heatmap-\\d{8}-\\d{4}\\.csv")
        // Rows are separated by CRLF.
        val rows = out.readText().split("\r\n")
        assertEquals(ExportCsv.HEADER, rows[0])
        assertTrue(rows[1].startsWith("1;25.3;50.0;-60;gut;144;"))
        assertTrue(rows[2].startsWith("2;70.0;50.0;-80;schwach;;"))
        assertTrue(Screen.text(root, "CSV").startsWith("CSV gespeichert"))
    }

    @Test
    fun workComesBackAtTheNextStartAndRotationKeepsTheTool() {
        val first = Screen.start()
        var root = first.get().window.decorView
        Screen.touch(root, 0.1f to 0.1f, 0.5f to 0.1f)
        Screen.click(root, "Radierer")
        // Recreating the activity, as on rotation, must keep the eraser tool selected.
        first.recreate(); Screen.idle()
        root = first.get().window.decorView
        assertTrue(Screen.plan(root).erase)
        // After pause, stop and destroy, a fresh activity still finds the stroke. So the walls are
        // written to storage at some point along this path.
        first.pause().stop().destroy()
        val plan = Screen.plan(Screen.start().get().window.decorView)
        assertEquals(11, plan.project.wallCount())
        // Column 12, row 3 is the stroke's end cell: 0.5 × 24 and 0.1 × 32 = 3.2.
        assertTrue(plan.project.wall(12, 3))
    }

    @Test
    fun deleteAllLeavesAnEmptyProject() {
        seed(Pt(0.5f, 0.5f, -60, 144, 1L))
        val root = Screen.start().get().window.decorView
        Screen.click(root, "Alle Daten löschen")
        press(AlertDialog.BUTTON_POSITIVE)
        val plan = Screen.plan(root)
        assertTrue(plan.project.points.isEmpty())
        assertEquals(0, plan.project.wallCount())
        // Deleting all data also removes the saved project file, not just the points in memory.
        assertFalse(File(app.filesDir, "project.dwhm").exists())
        assertEquals("Noch keine Messpunkte.", Screen.text(root, "Noch"))
    }

    @Test
    fun helpShowsUsageAndInstallation() {
        val root = Screen.start().get().window.decorView
        Screen.click(root, "Hilfe")
        // Searches the help dialog's own views, not the activity's, for the text that starts with
        // "Nutzung".
        val help = Screen.texts(dialog().window!!.decorView).first { it.startsWith("Nutzung") }
        assertTrue(help.contains("\n\nInstallation"))
    }
}
