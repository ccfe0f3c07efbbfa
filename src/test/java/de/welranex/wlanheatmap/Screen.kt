/*
 * Shared Robolectric helpers for the screen tests. wifi writes the connection info that the app
 * reads. start builds and resumes MainActivity, and idle advances the main looper's clock. all,
 * texts, text and click search the view tree depth-first from a root. plan picks out the single
 * PlanView, at maps plan fractions to its pixels, and touch sends a full down, move, up gesture
 * there. Every helper that acts on the screen idles afterwards, so callers can assert straight
 * away.
 */
package de.welranex.wlanheatmap

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** Test helpers: the Wi-Fi radio's stand-in, starting the screen and touching its views as a user would. */
object Screen {
    fun wifi(rssi: Int?, ssid: String = "Heimnetz", link: Int = 144) {
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null reading switches Wi-Fi off and reports -127, which Rssi.valid rejects.
        wm.isWifiEnabled = rssi != null
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply { setRssi(rssi ?: -127); setSSID(ssid); setLinkSpeed(link) }
        shadowOf(wm).setConnectionInfo(info)
    }

    /**
     * setup drives the activity through create, start and resume and makes it visible before the
     * first idle.
     */
    fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * idleFor also advances the clock, so delayed posts run. With 0 only tasks already due run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Pre-order, root first, so first() finds the outermost match.
     */
    fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    fun texts(root: View) = all(root).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Throws if no text starts with the prefix.
     */
    fun text(root: View, prefix: String) = texts(root).first { it.startsWith(prefix) }

    fun click(root: View, label: String) {
        // A label is often a non-clickable child of its button. In that case its parent gets the
        // click.
        val v = all(root).first { (it is TextView && it.text.toString() == label) || it.contentDescription == label }
        ((if (v.isClickable) v else v.parent) as View).performClick(); idle()
    }

    /**
     * Fails unless the tree holds exactly one PlanView.
     */
    fun plan(root: View) = all(root).filterIsInstance<PlanView>().single()

    /** The plan view's pixel at plan fractions. */
    fun at(p: PlanView, f: Pair<Float, Float>): Pair<Float, Float> {
        // Mirrors an 8 dp inset on every side of the plan view.
        val pad = 8 * p.resources.displayMetrics.density
        var w = p.width - 2 * pad; var h = p.height - 2 * pad
        // Fits the aspect, height over width, into the inner box. For example, 800 × 1000 at 4/3
        // needs a height of 1066.7, which is too tall, so w becomes 750 and h stays 1000.
        if (w * p.project.aspect > h) w = h / p.project.aspect else h = w * p.project.aspect
        // The fitted plan is centred, so each fraction is offset by half the spare space.
        return (p.width - w) / 2 + f.first * w to (p.height - h) / 2 + f.second * h
    }

    /** A finger on the plan at plan fractions, moved through the given points and lifted. */
    fun touch(root: View, vararg xy: Pair<Float, Float>) {
        val p = plan(root)
        fun ev(a: Int, f: Pair<Float, Float>) = at(p, f).let { (x, y) ->
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, x, y, 0) }.also { p.dispatchTouchEvent(it) }
        // All events share a downTime of 0 and go straight to the plan view, not through the
        // window.
        ev(MotionEvent.ACTION_DOWN, xy.first())
        xy.drop(1).forEach { ev(MotionEvent.ACTION_MOVE, it) }
        ev(MotionEvent.ACTION_UP, xy.last()); idle()
    }
}
