/*
 * Starts the screen with a -57 dBm reading, then checks the live signal line, the empty statistics
 * line and the labels of the main controls. It then draws the whole decor view into a bitmap and
 * writes it as PNG to target/start.png, a path relative to the JVM's working directory, and prints
 * where the file went.
 */
package de.welranex.wlanheatmap

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Start job; run alone it is the README's start command and leaves the screen in target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @Test
    fun screenOpensWithLiveSignalAndEmptyPlan() {
        Screen.wifi(-57)
        val root = Screen.start().get().window.decorView
        // -57 dBm falls in the "gut" band, from -51 to -60.
        assertTrue(Screen.text(root, "WLAN · ").startsWith("WLAN · -57 dBm · gut"))
        assertEquals("Noch keine Messpunkte.", Screen.text(root, "Noch"))
        val texts = Screen.texts(root)
        for (t in listOf("Grundriss", "Messen", "Heatmap", "Wand", "Radierer", "Export PNG/CSV", "Alle Daten löschen", "Hilfe"))
            assertTrue(t, t in texts)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}
