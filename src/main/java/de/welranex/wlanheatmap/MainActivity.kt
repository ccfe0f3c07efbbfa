/*
 * Runs the app's only screen: the user draws walls on a grid or loads a photo as the floor plan,
 * samples the connected Wi‑Fi signal at tapped spots, sees an estimate between those spots and
 * exports PNG or CSV. All screen state hangs off one mutable Project, which is loaded from
 * app-private files before the views are built and saved again after every change. The mode field
 * decides what a plan tap does, and applyMode re-syncs buttons, hints, toolbar and PlanView after
 * each change. A main-thread tick shows the live signal, and the measuring flag pauses it while
 * six timed samples are taken at the pending point.
 */
package de.welranex.wlanheatmap

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Einzige Oberfläche: Grundriss zeichnen, Messpunkte setzen, Heatmap,
 * Export als PNG und CSV. Alles bleibt lokal auf dem Gerät.
 */
class MainActivity : Activity() {

    /** Farben der Oberfläche. */
    private class Palette(
        val bg: Int,
        val surface: Int,
        val text: Int,
        val sub: Int,
        val accent: Int,
        val onAccent: Int,
        val line: Int,
    )

    /** Ein einzelner WLAN-Livewert. */
    private class Reading(val rssi: Int, val link: Int, val ssid: String)

    /**
     * Assigned once in onCreate before buildUi; every view factory reads it, so no UI helper may
     * run before it is set.
     */
    private lateinit var pal: Palette

    /**
     * The single in-memory project; PlanView receives this same instance through its project
     * property, so code that replaces it must pass the new object to the plan too.
     */
    private var project: Project = Project()
    /**
     * Decoded floor plan photo, null for the drawn grid; loadProject clears project.photo when the
     * file cannot be decoded, so both stay in step.
     */
    private var photo: Bitmap? = null

    /**
     * Restored from the instance state after rotation; applyMode shows the heatmap hint for any
     * value other than 0 and 1, while onPlanTap reacts only to 1 and 2.
     */
    private var mode = 0 // 0 Grundriss, 1 Messen, 2 Heatmap
    /**
     * True when drawing on the grid removes walls; it only matters in mode 0 but is kept across
     * mode changes and rotation.
     */
    private var erase = false
    /**
     * Set only while doMeasure is sampling; it blocks a second measurement, stops the live tick
     * from writing the text, and when cleared makes a pending sample step return at once.
     */
    private var measuring = false
    /**
     * Toggled by tapping the live text; while false the live text shows a generic label instead of
     * the network name.
     */
    private var revealLiveName = false
    /**
     * Plan coordinates of the spot to measure, set by an empty tap in mode 1 or from an existing
     * point when re-measuring, and read later by doMeasure and finishMeasure.
     */
    private var pendingX = 0f
    private var pendingY = 0f
    /**
     * Index of the point a new measurement replaces, or -1 to append a new point.
     */
    private var pendingReplace = -1

    /**
     * Runs both the live tick and the measurement steps on the main thread, so one
     * removeCallbacksAndMessages(null) in onPause cancels both.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var plan: PlanView
    private lateinit var live: TextView
    private lateinit var status: TextView
    private lateinit var controls: LinearLayout
    private lateinit var legend: LegendView
    private lateinit var modeButtons: List<Button>
    /**
     * Visible only after an empty spot is tapped in measure mode; applyMode hides it on every mode
     * change.
     */
    private var measureFab: FloatingActionButton? = null
    private lateinit var btnUndo: Button
    private lateinit var bottomBar: LinearLayout
    /**
     * Holds only the flag that records whether the location explanation was already shown.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Each access builds a new File in app-private storage; the project is a text file and the
     * photo a JPEG written by importPhoto.
     */
    private val projectFile get() = File(filesDir, "project.dwhm")
    private val photoFile get() = File(filesDir, "plan.jpg")

    /** Take care of device rotation so the work in progress is not lost. */
    override fun onSaveInstanceState(state: Bundle) {
        // Only mode and eraser state go into the bundle; the project comes back from its file in
        // onCreate because every change is saved immediately.
        super.onSaveInstanceState(state)
        state.putInt(KEY_MODE, mode)
        state.putBoolean(KEY_ERASE, erase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        prefs = getSharedPreferences("dwhm", MODE_PRIVATE)
        pal = if (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            Palette(0xFF08101C.toInt(), 0xFF0E1A2E.toInt(), 0xFFF2F5FC.toInt(), 0xFFA8B6D0.toInt(),
                0xFF2EC8FF.toInt(), 0xFF02141C.toInt(), 0xFF2A456E.toInt())
        } else {
            Palette(0xFF08101C.toInt(), 0xFF0E1A2E.toInt(), 0xFFF2F5FC.toInt(), 0xFFA8B6D0.toInt(),
                0xFF2EC8FF.toInt(), 0xFF02141C.toInt(), 0xFF2A456E.toInt())
        }
        // Must run before buildUi, because buildUi hands project and photo to the new PlanView.
        loadProject()
        // Restored values replace the defaults before applyMode styles the controls for the first
        // time.
        savedInstanceState?.let {
            mode = it.getInt(KEY_MODE, 0)
            erase = it.getBoolean(KEY_ERASE, false)
        }
        buildUi()
        window.decorView.setBackgroundColor(pal.bg)
        // Helle Statusleistensymbole auf dunklem Grund.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
        // Runs after setContentView so every view exists; it also triggers the first live reading.
        applyMode()
    }

    override fun onResume() {
        super.onResume()
        // The tick removes its own pending callbacks before re-posting, so this post and the
        // direct runs from applyMode never start two chains.
        handler.post(liveTick)
    }

    override fun onPause() {
        super.onPause()
        // Drops the pending live tick and any pending measurement step; resetting measuring also
        // makes a step that runs anyway return without sampling.
        handler.removeCallbacksAndMessages(null)
        measuring = false
        revealLiveName = false
        lastLiveReading = null
        // The isInitialized checks keep these calls from touching lateinit views that have not
        // been assigned yet.
        if (::live.isInitialized) updateLiveReading(null)
        if (::plan.isInitialized) plan.stopMeasuringAnimation()
    }

    // --- Kleine UI-Helfer -----------------------------------------------

    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A stroke of 1 dp is added only when a stroke colour is passed; otherwise the shape is a
     * plain filled rounded rectangle.
     */
    private fun roundRect(color: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radiusDp).toFloat()
            stroke?.let { setStroke(dp(1), it) }
        }

    /**
     * The sp argument goes straight to textSize, which interprets a bare float as scaled pixels.
     */
    private fun tv(text: String, sp: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = sp
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }

    private fun styleBtn(b: Button, active: Boolean) {
        // Textfarbe direkt passend zum Hintergrund, nicht über die Hierarchie
        // vererben lassen (sonst kann schwarze Schrift auf dunklem Grund entstehen).
        b.setTextColor(if (active) pal.onAccent else pal.text)
        b.background = if (active) roundRect(pal.accent, 24)
        else roundRect(pal.surface, 24, pal.line)
    }

    /**
     * Setzt ein Zeichen links neben den Button-Text, mit fester Kantenlänge.
     * Es wird über `setCompoundDrawableTintList` in der Schriftfarbe des
     * Buttons eingefärbt.
     */
    private fun brandGlyph(button: Button, resId: Int) {
        // mutate() gives this drawable its own state so the tint below does not alter other users
        // of the same resource; a missing resource leaves the button without a glyph.
        val d: Drawable = getDrawable(resId)?.mutate() ?: return
        // Bounds are set by hand because setCompoundDrawablesRelative draws with the bounds it is
        // given, so the glyph is 18 dp square whatever its intrinsic size.
        d.setBounds(0, 0, dp(18), dp(18))
        button.compoundDrawablePadding = dp(6)
        button.compoundDrawableTintList =
            button.textColors // folgt Schriftfarbe (Akzent oder Text)
        button.setCompoundDrawablesRelative(d, null, null, null)
    }

    /**
     * Both minHeight and minimumHeight are set because TextView and View keep separate minimums;
     * together they give a 48 dp touch target.
     */
    private fun btn(label: String, active: Boolean = true, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(8), 0, dp(8), 0)
            styleBtn(this, active)
            setOnClickListener { onClick() }
        }

    /**
     * Every child gets zero width and weight 1, so children share the row equally, e.g. three mode
     * buttons each take a third.
     */
    private fun row(vararg bs: View): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            for (b in bs) addView(
                b, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { setMargins(dp(3), dp(2), dp(3), dp(2)) }
            )
        }

    // --- Oberfläche aufbauen --------------------------------------------

    private fun buildUi() {
        // Base padding of 10 and 8 dp; the insets listener below re-adds exactly these values on
        // top of the system bar insets.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        root.addView(tv("DW WLAN-Heatmap", 22f, pal.text, true).apply {
            // App-eigene Schrift für den Titel.
            typeface = resources.getFont(R.font.dw_blackletter_regular)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
                isAccessibilityHeading = true // TalkBack springt per H zur Hauptüberschrift
        })
        root.addView(tv("Version 1.2.2 - nur lokal, keine Internetberechtigung", 12f, pal.sub))

        val labels = arrayOf("Grundriss", "Messen", "Heatmap")
        // The button index equals the mode number, so Grundriss, Messen and Heatmap map to 0, 1
        // and 2.
        modeButtons = labels.mapIndexed { i, l -> btn(l, false) { setMode(i) } }
        root.addView(row(*modeButtons.toTypedArray()))

        // WLAN-Livewert, damit sichtbar ist, dass die App das Gerät liest.
        // Das ist kein gemessener Punkt. Antippen blendet den WLAN-Namen
        // ein oder wieder aus.
        live = tv("", 14f, pal.text, true).apply {
            typeface = resources.getFont(R.font.dm_mono)
            background = roundRect(pal.surface, 12, pal.line)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            minHeight = dp(48)
            isFocusable = true
            setOnClickListener {
                // Ignored while measuring because the measurement writes the live text itself
                // then.
                if (!measuring) {
                    revealLiveName = !revealLiveName
                    // Redraws from the last tick's reading instead of querying the radio again.
                    updateLiveReading(lastLiveReading)
                }
            }
        }
        root.addView(live, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(6), 0, dp(4))
        })

        controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(controls)

        // Der Plan nimmt den freien Platz auf. Die kontextbezogenen
        // Steueraktionen liegen als schwebende Schaltflächen über dem Plan.
        plan = PlanView(this).apply {
            // The plan reads walls and points from this instance directly.
            project = this@MainActivity.project
            photo = this@MainActivity.photo
            // Barrierefreiheit: der Plan ist sonst für TalkBack ein stummes Bild.
            contentDescription = "Plan mit Messpunkten"
            // Tap coordinates are in the same plan space as stored points, which is what onPlanTap
            // passes on to the Heat functions.
            onTap = { x, y -> onPlanTap(x, y) }
            // Every wall edit is saved at once, and the undo button is re-enabled or dimmed to
            // match the plan's undo history.
            onWallsChanged = {
                saveProject()
                refreshStatus()
                updateUndoButton()
            }
        }
        val planStack = FrameLayout(this).apply {
            // The plan fills the frame and the buttons float on top of it.
            addView(plan, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Rückgängig oben rechts über dem Plan.
            // Kept in a field so updateUndoButton can show, hide and dim it later.
            btnUndo = Button(this@MainActivity).apply {
                text = "Rückgängig"; isAllCaps = false; textSize = 13f
                contentDescription = "Letzte gezeichnete Wand rückgängig machen"
                minHeight = dp(48); minimumHeight = dp(48)
                minWidth = dp(48); minimumWidth = dp(48)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                styleBtn(this, false)
                brandGlyph(this, R.drawable.dw_ui_rueckgaengig)
                setOnClickListener {
                    // undoLastWall returns false when there is nothing to undo; only then is the
                    // toast shown.
                    if (!plan.undoLastWall()) toast("Nichts rückgängig zu machen.")
                }
            }
            addView(btnUndo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(dp(8), dp(8), dp(8), dp(8))
            })
            // Messtaste unten rechts, sichtbar nach Auswahl eines Punkts.
            measureFab = FloatingActionButton(this@MainActivity).apply {
                setImageResource(android.R.drawable.ic_menu_mylocation)
                imageTintList = android.content.res.ColorStateList.valueOf(pal.onAccent)
                backgroundTintList = android.content.res.ColorStateList.valueOf(pal.accent)
                contentDescription = "Am ausgewählten Punkt messen"
                visibility = View.GONE
                setOnClickListener {
                    // Hides itself and clears the selection marker first, then measures at the
                    // stored tap position as a new point (-1).
                    visibility = View.GONE
                    plan.selectedX = Float.NaN
                    plan.selectedY = Float.NaN
                    plan.invalidate()
                    requestMeasure(pendingX, pendingY, -1)
                }
                val s = dp(56)
                // The button has no addView, so the call goes to the surrounding FrameLayout; 56
                // dp is the square size in the bottom end corner.
                addView(this, FrameLayout.LayoutParams(s, s, Gravity.BOTTOM or Gravity.END)
                    .apply { setMargins(dp(12), dp(12), dp(16), dp(16)) })
            }
        }
        // Height 0 with weight 1 gives the plan whatever vertical space the other rows leave.
        root.addView(planStack, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            setMargins(0, dp(4), 0, dp(4))
        })

        legend = LegendView(this, pal.sub)
        root.addView(legend, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // The polite live region lets TalkBack announce the summary and export messages whenever
        // the text changes.
        status = tv("", 13f, pal.sub).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        root.addView(status)

        // Werkzeugleiste: Wand, Radierer, Messen als gleichgewichtige
        // Symbole mit sichtbarem Zustand.
        bottomBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            background = roundRect(pal.surface, 16, pal.line)
            elevation = dp(4).toFloat()
            setPadding(dp(6), dp(6), dp(6), dp(6))
        }
        root.addView(bottomBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { setMargins(0, dp(4), 0, dp(6)) })

        val export = ExtendedFloatingActionButton(this).apply {
            text = "Export PNG/CSV"
            setIconResource(R.drawable.dw_ui_exportieren)
            setIconTint(android.content.res.ColorStateList.valueOf(pal.onAccent))
            backgroundTintList = android.content.res.ColorStateList.valueOf(pal.accent)
            setTextColor(pal.onAccent)
            setOnClickListener {
                // Item 0 is PNG, any other index CSV.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("Exportformat")
                    .setItems(arrayOf("PNG", "CSV")) { _, which ->
                        if (which == 0) exportPng() else exportCsv()
                    }
                    .show()
            }
        }
        root.addView(export, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(4), dp(4), dp(4), dp(4))
        })

        val bNew = btn("Alle Daten löschen", false) { confirmNew() }.apply {
            setTextColor(0xFFFF6B7A.toInt())
            background = roundRect(pal.surface, 24, 0xFFFF6B7A.toInt())
        }
        val help = btn("Hilfe", false) { showHelp() }
        brandGlyph(help, R.drawable.dw_ui_hilfe)
        root.addView(row(bNew, help))

        // Innenabstand um System- und Ausschnittsleisten erweitern.
        root.setOnApplyWindowInsetsListener { v, insets ->
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // From API 30 the padding covers system bars and display cutouts together.
                val bars = insets.getInsets(
                    android.view.WindowInsets.Type.systemBars() or
                        android.view.WindowInsets.Type.displayCutout()
                )
                v.setPadding(
                    bars.left + dp(10), bars.top + dp(8),
                    bars.right + dp(10), bars.bottom + dp(8)
                )
                // Insets are returned unchanged, so child views still receive them.
                insets
            } else {
                // Before API 30 the deprecated systemWindowInset values are used with the same
                // base padding.
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft + dp(10), insets.systemWindowInsetTop + dp(8),
                    insets.systemWindowInsetRight + dp(10), insets.systemWindowInsetBottom + dp(8)
                )
                insets
            }
        }
        setContentView(root)
    }

    /**
     * Every mode switch goes through applyMode, which rebuilds all mode-dependent UI from scratch.
     */
    private fun setMode(m: Int) {
        mode = m
        applyMode()
    }

    private fun applyMode() {
        // Any pending spot selection is dropped on a mode change, so the measure button cannot act
        // on a spot tapped before.
        measureFab?.visibility = View.GONE
        plan.selectedX = Float.NaN
        plan.selectedY = Float.NaN
        // Only the button whose index equals mode gets the active style.
        modeButtons.forEachIndexed { i, b -> styleBtn(b, i == mode) }
        plan.mode = mode
        plan.erase = erase
        // -1 removes any highlight left over from a point dialog.
        plan.highlight = -1
        legend.visibility = View.VISIBLE
        // Hint texts and action buttons are removed and re-added for the new mode every time.
        controls.removeAllViews()
        when (mode) {
            0 -> {
                // With a photo plan the wall actions are replaced by photo actions, matching
                // updateUndoButton, which hides undo in that case.
                if (project.photo) {
                    controls.addView(tv(
                        "Foto als Hintergrund. Zum Zeichnen von Wänden das Foto entfernen.",
                        13f, pal.sub))
                    controls.addView(row(
                        btn("Anderes Foto laden", false) { pickPhoto() },
                        btn("Foto entfernen", false) { confirmRemovePhoto() },
                    ))
                } else {
                    controls.addView(row(
                        btn("Foto laden", false) { pickPhoto() },
                        btn("Raster leeren", false) { confirmClearWalls() },
                    ))
                    controls.addView(tv(
                        "Mit dem Finger Wände auf das Raster zeichnen. Unten: Wand, Radierer, Messen.",
                        13f, pal.sub))
                }
            }
            1 -> controls.addView(tv(
                "Stelle im Plan antippen, dann die Cyan-Messtaste drücken und " +
                    "ca. 3 Sekunden ruhig bleiben. Bestehenden Punkt antippen: neu messen oder löschen.",
                13f, pal.sub))
            else -> controls.addView(tv(
                "Farben sind eine Schätzung zwischen den Messpunkten. Tippen zeigt den geschätzten Wert.",
                13f, pal.sub))
        }
        // Toolbar and undo depend on mode and project.photo; liveTick.run reads the signal now and
        // schedules the next read in 1.5 s.
        rebuildBottomBar()
        updateUndoButton()
        plan.invalidateHeat()
        refreshStatus()
        liveTick.run()
    }

    /** Baut die Werkzeugleiste passend zum aktuellen Modus neu auf. */
    private fun rebuildBottomBar() {
        // Rebuilt from scratch so the active tile always follows mode and erase.
        bottomBar.removeAllViews()
        // "Wand" und "Radierer" bilden EINEN Modus (Zeichnen); nur das
        // Element mit `erase` ist aktiv, "Messen" ist der zweite Modus.
        val drawActive = mode == 0 && !erase
        val eraseActive = mode == 0 && erase
        val measureActive = mode == 1
        addToBottomBar(toolItem(android.R.drawable.ic_menu_edit,
            "Wand", drawActive, "Wand zeichnen") {
            // erase is set before setMode so applyMode passes the new value to the plan and
            // restyles this bar.
            erase = false; setMode(0)
        })
        addToBottomBar(toolItem(android.R.drawable.ic_menu_delete,
            "Radierer", eraseActive, "Wände radieren") {
            erase = true; setMode(0)
        })
        addToBottomBar(toolItem(android.R.drawable.ic_menu_mylocation,
            "Messen", measureActive, "Messpunkt setzen") {
            setMode(1)
        })
    }

    private fun addToBottomBar(v: View) {
        bottomBar.addView(v, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            .apply { setMargins(dp(3), 0, dp(3), 0) })
    }

    /**
     * A vertical icon-plus-label tile that acts as one button; the container carries the click
     * handler and the description.
     */
    private fun toolItem(iconRes: Int, label: String, active: Boolean,
                         desc: String, onClick: () -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            minimumHeight = dp(48)
            contentDescription = desc
            background = if (active) roundRect(pal.accent, 12)
            else roundRect(pal.surface, 12, pal.line)
            setPadding(dp(6), dp(6), dp(6), dp(6))
            val iv = android.widget.ImageView(this@MainActivity).apply {
                setImageResource(iconRes)
                setColorFilter(if (active) pal.onAccent else pal.text)
                // The icon is hidden from accessibility because the container's description
                // already names the action.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(iv, LinearLayout.LayoutParams(dp(24), dp(24)))
            addView(tv(label, 12f, if (active) pal.onAccent else pal.text, active))
            setOnClickListener { onClick() }
        }

    private fun updateUndoButton() {
        // Undo shows only on the drawn grid in mode 0, since no walls can be drawn on a photo
        // plan.
        val visible = mode == 0 && !project.photo
        btnUndo.visibility = if (visible) View.VISIBLE else View.GONE
        // Disabled and dimmed to 45 % opacity when the plan has no wall to undo.
        btnUndo.isEnabled = plan.hasWallUndo()
        btnUndo.alpha = if (btnUndo.isEnabled) 1f else 0.45f
    }

    private fun refreshStatus() {
        // Also makes sure the live text is visible again after a measurement.
        status.text = Stats.summary(project.points)
        live.visibility = View.VISIBLE
    }

    private fun updateLiveReading(reading: Reading?) {
        // Null means no usable signal; the text turns grey and tapping is off, since there is no
        // name to reveal.
        if (reading == null) {
            live.text = "WLAN: kein gültiger Signalwert"
            live.contentDescription = null
            live.setTextColor(pal.sub)
            live.isClickable = false
            return
        }
        live.isClickable = true
        val visibleName = if (revealLiveName) {
            // Control and format characters are dropped from the name, the rest is cut to 32
            // characters, and a blank result falls back to the generic label.
            reading.ssid.filterNot { it.isISOControl() || it.category == CharCategory.FORMAT }
                .take(32).ifBlank { "WLAN" }
        } else {
            "WLAN"
        }
        val hint = if (revealLiveName) "Namen verbergen" else "Name verborgen · antippen"
        val text = "$visibleName · ${reading.rssi} dBm · ${Rssi.label(reading.rssi)}\n$hint"
        // Skips rebuilding spans when the visible text is unchanged, which is the usual case on
        // the 1.5 s tick.
        if (live.text.toString() == text) return
        val spannable = SpannableString(text)
        // The first span colours the network label from index 0 to its length in the accent
        // colour.
        spannable.setSpan(
            ForegroundColorSpan(pal.accent),
            0,
            visibleName.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        // The second span covers exactly " · <rssi> dBm · <label>", built from the same pieces as
        // the text, so it ends where the newline starts and the hint line keeps the default
        // colour.
        val valueStart = visibleName.length
        val valueEnd = valueStart + " · ${reading.rssi} dBm · ${Rssi.label(reading.rssi)}".length
        spannable.setSpan(
            ForegroundColorSpan(Scale.pointColor(reading.rssi)),
            valueStart,
            valueEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        live.text = spannable
        // The spoken text is the plain string plus what a tap will do next.
        live.contentDescription = text + if (revealLiveName) {
            ". Antippen zum Verbergen."
        } else {
            ". Antippen, um den WLAN-Namen anzuzeigen."
        }
    }

    /**
     * Liest den aktuellen Signalwert des verbundenen WLANs; null, wenn kein
     * gültiger Wert vorliegt.
     */
    private fun readWifi(): Reading? {
        return try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Disabled Wi‑Fi or missing connection info yields null, which every caller treats as
            // no valid reading.
            if (!wm.isWifiEnabled) return null
            val info = wm.connectionInfo ?: return null
            // Nur Werte im gültigen Bereich übernehmen.
            if (!Rssi.valid(info.rssi)) return null
            // Link speed and cleaned name travel with the RSSI; the name can be empty, e.g.
            // without location permission, as noted at onRequestPermissionsResult.
            Reading(info.rssi, info.linkSpeed, Rssi.cleanSsid(info.ssid))
        } catch (e: Exception) {
            // Any exception becomes null; only the exception class name is logged.
            Log.w(TAG, "readWifi: ${e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Result of the last tick, reused to redraw after a name toggle and cleared in onPause.
     */
    private var lastLiveReading: Reading? = null

    private val liveTick = object : Runnable {
        override fun run() {
            // Während einer Messung nicht abfragen, die Messung schreibt den Text selbst.
            if (!measuring) {
                lastLiveReading = readWifi()
                updateLiveReading(lastLiveReading)
            }
            // Removing this runnable first keeps exactly one pending tick, even when run() is
            // called directly from applyMode or afterPointsChanged.
            handler.removeCallbacks(this)
            // While measuring the tick still reschedules itself but leaves the text alone.
            handler.postDelayed(this, 1500L)
        }
    }

    // --- Plan-Interaktion -----------------------------------------------

    private fun onPlanTap(x: Float, y: Float) {
        when (mode) {
            // Taps wait while a measurement samples, so they cannot move its spot or its point.
            1 -> if (!measuring) {
                // hit yields a point index when the tap lands on an existing point and a negative
                // value otherwise; a hit opens the point dialog instead of selecting a new spot.
                val hit = Heat.hit(project.points, x, y, project.aspect)
                if (hit >= 0) { measureFab!!.visibility = View.GONE; plan.selectedX = Float.NaN; plan.selectedY = Float.NaN; pointDialog(hit) }
                else {
                    // Stored for the measure button, which reads pendingX and pendingY when
                    // clicked.
                    pendingX = x
                    pendingY = y
                    // Markierung auf den getippten Punkt setzen
                    plan.selectedX = x
                    plan.selectedY = y
                    plan.invalidate()
                    measureFab!!.visibility = View.VISIBLE
                }
            }
            2 -> {
                // A null estimate is reported as no points yet; a confidence of zero or less for
                // the nearest-point distance suppresses the estimate as too far away.
                val v = Heat.interpolate(project.points, x, y, project.aspect)
                val conf = Heat.confidence(Heat.nearestDistance(project.points, x, y, project.aspect))
                if (v == null) toast("Noch keine Messpunkte.")
                else if (conf <= 0f) toast("Zu weit von Messpunkten entfernt, keine Schätzung.")
                else toast("Geschätzt ca. ${v.toInt()} dBm (${Rssi.label(v.toInt())})")
            }
        }
    }

    /** Kontextdialog für einen bestehenden Messpunkt. */
    private fun pointDialog(idx: Int) {
        val p = project.points[idx]
        // Markierung und Tooltip am Punkt anzeigen
        plan.highlight = idx
        plan.invalidate()
        // The link rate line appears only for positive values, so -1 from a failed read and 0 are
        // left out.
        val link = if (p.link > 0) "\nVerbindungsrate laut Funkmodul: ${p.link} Mbit/s (kein gemessenes Tempo)" else ""
        // Point time is epoch milliseconds from finishMeasure, shown as day.month.year
        // hour:minute.
        val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(java.util.Date(p.time))
        // The name comes from the project, not the point, because points store no network name.
        val ssidLabel = project.ssid
        val tooltipLines = listOf("${p.rssi} dBm · ${Rssi.label(p.rssi)}", date, ssidLabel.ifBlank { "WLAN unbekannt" })
        plan.showTooltip(p.x, p.y, tooltipLines)
        val dialogSsid = ssidLabel.ifBlank { "Unbekannt" }
        AlertDialog.Builder(this)
            .setTitle("${p.rssi} dBm (${Rssi.label(p.rssi)})")
            .setMessage("WLAN: $dialogSsid\nGemessen am $date$link")
            .setPositiveButton("Neu messen") { _, _ -> requestMeasure(p.x, p.y, idx) }
            .setNegativeButton("Löschen") { _, _ ->
                project.points.removeAt(idx)
                // Deletes by the index captured when the dialog opened; afterPointsChanged then
                // saves and redraws.
                afterPointsChanged()
            }
            .setNeutralButton("Abbrechen", null)
            .setOnDismissListener {
                // Tooltip erst nach kurzer Verzögerung ausblenden, damit es
                // beim Schließen des Dialogs noch sichtbar bleibt
                plan.highlight = -1
                plan.invalidate()
                // Posted on the plan view rather than the handler, so onPause's handler reset does
                // not cancel it.
                plan.postDelayed({ plan.clearTooltip() }, 3500)
            }
            .show()
    }

    // --- Messung ----------------------------------------------------------

    private fun hasLocation() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /** Fordert die Standortfreigabe (für den WLAN-Namen) erklärend an. */
    private fun requestMeasure(x: Float, y: Float, replace: Int) {
        // A running measurement ignores further requests.
        if (measuring) return
        pendingX = x
        pendingY = y
        // Stored before any dialog, because the explanation and the system prompt are asynchronous
        // and doMeasure reads these fields later.
        pendingReplace = replace
        if (hasLocation()) { doMeasure(); return }
        // Noch nie gefragt
        if (!prefs.getBoolean(KEY_ASKED, false)) {
            AlertDialog.Builder(this)
                .setTitle("Standortfreigabe (optional)")
                .setMessage("Android gibt den Namen des verbundenen WLANs nur mit " +
                    "Standortfreigabe heraus. Die App nutzt damit nur den Netznamen, " +
                    "um Messungen verschiedener Netze nicht zu vermischen. " +
                    "Es werden keine Standortdaten gelesen oder gespeichert. " +
                    "Ohne Freigabe können Sie trotzdem messen.")
                .setPositiveButton("Erlauben") { _, _ ->
                    prefs.edit().putBoolean(KEY_ASKED, true).apply()
                    // REQ_LOC routes the answer to onRequestPermissionsResult, which measures
                    // whatever the outcome.
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQ_LOC
                    )
                }
                .setNegativeButton("Ohne Netznamen messen") { _, _ ->
                    prefs.edit().putBoolean(KEY_ASKED, true).apply()
                    doMeasure()
                }
                .setCancelable(false)
                .show()
            return
        }
        // Once asked and not granted, every later request measures straight away without the
        // network name.
        doMeasure()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_LOC) {
            // Unabhängig vom Ergebnis messen; ohne Freigabe bleibt der Netzname leer.
            doMeasure()
        }
    }

    /** Verteilt 6 Abtastungen über 3 Sekunden, speichert den Median. */
    private fun doMeasure() {
        if (measuring) return
        // A first read rejects the no-connection case before the animation and sample loop start.
        if (readWifi() == null) {
            toast("Kein WLAN verbunden. Bitte mit dem zu prüfenden WLAN verbinden.")
            return
        }
        measuring = true
        val values = ArrayList<Int>()
        var link = -1
        var ssid = ""
        // Während der Messung zeigt der Live-Text die Restzeit.
        live.visibility = View.VISIBLE; live.contentDescription = null; live.isClickable = false
        // The plan animation runs 3000 ms and reports remaining milliseconds; they are rounded up
        // to seconds, e.g. 2500 gives 3 and 1 gives 1, and 0 or less shows the done text.
        plan.startMeasuringAnimation(pendingX, pendingY, 3000) { rem ->
            val s = ((rem + 999) / 1000).toInt().coerceAtLeast(if (rem > 0) 1 else 0)
            live.text = if (rem <= 0) "Messung fertig" else "Messung: noch $s s"
        }
        // i counts the steps taken; step is a local function so it can re-post itself.
        var i = 0
        fun step() {
            // Abbrechen, wenn die Messung inzwischen beendet wurde (z. B. in onPause)
            if (!measuring) return
            val r = readWifi()
            // Failed samples are skipped, so values may hold fewer than six entries; the last link
            // rate and last non-empty name win.
            if (r != null) {
                values.add(r.rssi)
                link = r.link
                if (r.ssid.isNotEmpty()) ssid = r.ssid
            }
            // Verbleibende Sekunden, gerundet, im Text anzeigen
            val s = (((6 - i) * 500 + 499) / 1000).coerceAtLeast(1)
            // Remaining time from the step index: i = 0 gives (3000 + 499) / 1000 = 3, i = 1 gives
            // 2, i = 3 gives 1, i = 5 gives 0 lifted to 1.
            live.text = "Messung: noch $s s"
            // Six steps 500 ms apart: the first runs at once, the last 2.5 s later.
            if (++i < 6) handler.postDelayed({ step() }, 500)
            else {
                // Cleared before finishMeasure, so the live tick and new measurements resume even
                // while a dialog follows.
                measuring = false
                plan.stopMeasuringAnimation()
                plan.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                live.text = "Messung fertig"
                // finishMeasure receives a null median as a failed measurement.
                finishMeasure(Rssi.median(values), link, ssid)
            }
        }
        step()
    }

    private fun finishMeasure(rssi: Int?, link: Int, ssid: String) {
        // A null median stores nothing.
        if (rssi == null) { toast("Messung fehlgeschlagen: kein gültiger Wert."); return }
        // Copied now because the network dialog below waits for the user, and new taps could
        // overwrite the pending fields meanwhile.
        val x = pendingX
        val y = pendingY
        val replace = pendingReplace
        fun commit() {
            val p = Pt(x, y, rssi, link, System.currentTimeMillis())
            // A replace index still inside the list overwrites that point; otherwise the point is
            // appended while fewer than 400 exist, and at 400 it is dropped with a toast.
            if (replace >= 0 && replace < project.points.size) project.points[replace] = p
            else if (project.points.size < Const.MAX_POINTS) project.points.add(p)
            else { toast("Höchstens 400 Messpunkte. Dieser Punkt wurde nicht gespeichert."); return }
            // Nur bestätigen, wenn der Punkt tatsächlich gespeichert wurde, nicht am Grenzwert
            if ((replace >= 0 && replace < project.points.size) || project.points.contains(p)) {
                // The first non-empty name seen becomes the project's network; later measurements
                // never overwrite it.
                if (project.ssid.isEmpty() && ssid.isNotEmpty()) project.ssid = ssid
                afterPointsChanged()
                toast("$rssi dBm gespeichert")
            }
        }
        // When Rssi.networkChanged reports a different network, the user decides; Verwerfen drops
        // the measurement.
        if (Rssi.networkChanged(project.ssid, ssid)) {
            AlertDialog.Builder(this)
                .setTitle("Anderes WLAN")
                .setMessage("Dieses Projekt wurde mit \"${project.ssid}\" gemessen, " +
                    "jetzt sind Sie mit \"$ssid\" verbunden. Messpunkt trotzdem speichern?")
                .setPositiveButton("Speichern") { _, _ -> commit() }
                .setNegativeButton("Verwerfen", null)
                .show()
        } else commit()
    }

    private fun afterPointsChanged() {
        saveProject()
        plan.invalidateHeat()
        refreshStatus()
        // Refreshes the live text right away instead of waiting for the next tick.
        liveTick.run()
    }

    // --- Foto-Import (SAF, ohne MediaStore-Berechtigung) -------------------

    private fun pickPhoto() {
        // A new plan invalidates existing positions, so the user confirms before importPhoto
        // clears the points.
        if (project.points.isNotEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Plan wechseln")
                .setMessage("Die vorhandenen Messpunkte passen nicht zu einem neuen Plan und werden gelöscht. Fortfahren?")
                .setPositiveButton("Fortfahren") { _, _ -> launchPhotoPicker() }
                .setNegativeButton("Abbrechen", null)
                .show()
            return
        }
        launchPhotoPicker()
    }

    private fun launchPhotoPicker() {
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }, REQ_PHOTO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns early without a URI or on cancel; the request code then picks import, PNG write
        // or CSV write.
        val uri = data?.data ?: return
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            REQ_PHOTO -> importPhoto(uri)
            REQ_EXPORT_PNG -> writePng(uri)
            REQ_EXPORT_CSV -> writeCsv(uri)
        }
    }

    /** Liest das Foto im Hintergrund, verkleinert und speichert es jpg-kodiert. */
    private fun importPhoto(uri: Uri) {
        // Decoding and compression run off the main thread; every state change goes back through
        // runOnUiThread.
        Thread {
            try {
                val bmp = PhotoLoader.load(contentResolver, uri, 1600)
                if (bmp == null) {
                    runOnUiThread { toast("Das Bild konnte nicht gelesen werden.") }
                    return@Thread
                }
                // Height over width, e.g. 400 wide and 2400 high gives 6 and is rejected, 1600
                // wide and 1200 high gives 0.75 and passes.
                val aspect = bmp.height / bmp.width.toFloat()
                if (aspect < 0.2f || aspect > 5f) {
                    runOnUiThread { toast("Das Bild hat ein zu extremes Seitenverhältnis " +
                        "(erlaubt: zwischen 1:5 und 5:1).") }
                    return@Thread
                }
                // Erst in eine Zwischendatei schreiben, damit kein halb
                // geschriebenes Foto als ganz gilt. Der Stream wird geschlossen,
                // bevor umbenannt wird.
                val tmp = File(filesDir, "plan.neu")
                // JPEG quality 90; use closes the stream before the rename on the UI thread.
                tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                runOnUiThread {
                    if (!tmp.renameTo(photoFile)) {
                        // Umbenennen fehlgeschlagen: kopieren und Zwischendatei löschen.
                        tmp.copyTo(photoFile, overwrite = true)
                        tmp.delete()
                    }
                    // Points and network name are reset because they belonged to the previous
                    // plan, and aspect stores the photo's height over width.
                    photo = bmp
                    project.photo = true
                    project.aspect = bmp.height / bmp.width.toFloat()
                    project.points.clear()
                    project.ssid = ""
                    plan.photo = bmp
                    saveProject()
                    applyMode()
                }
            } catch (t: Throwable) {
                // Catching Throwable also turns an OutOfMemoryError while decoding into a toast
                // instead of ending the worker thread with an error.
                Log.w(TAG, "photo failed: ${t.javaClass.simpleName}")
                runOnUiThread { toast("Das Bild konnte nicht geladen werden.") }
            }
        }.start()
    }

    private fun confirmRemovePhoto() {
        AlertDialog.Builder(this)
            .setTitle("Foto entfernen")
            .setMessage("Foto und alle Messpunkte werden gelöscht (Ihr Original bleibt unverändert). Fortfahren?")
            .setPositiveButton("Entfernen") { _, _ ->
                photoFile.delete()
                // Photo, plan view and flag are cleared together so the saved project and PlanView
                // agree on a photo-less plan.
                photo = null
                plan.photo = null
                project.photo = false
                project.aspect = 4f / 3f   // Standard: Raster 4:3
                project.points.clear()
                project.ssid = ""
                saveProject()
                applyMode()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun confirmClearWalls() {
        // An empty grid only gets a toast, no dialog.
        if (project.wallCount() == 0) {
            toast("Das Raster ist schon leer.")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Raster leeren")
            .setMessage("Alle gezeichneten Wände löschen? Messpunkte bleiben erhalten.")
            .setPositiveButton("Leeren") { _, _ ->
                project.walls.fill(false)
                // Undo history goes with the walls, so no single wall can come back after a full
                // clear.
                plan.clearWallUndo()
                saveProject()
                plan.invalidate()
                refreshStatus()
                updateUndoButton()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun confirmNew() {
        AlertDialog.Builder(this)
            .setTitle("Neu beginnen")
            .setMessage("Plan, Foto und alle Messpunkte endgültig löschen?")
            .setPositiveButton("Löschen") { _, _ ->
                projectFile.delete()
                photoFile.delete()
                // A new Project replaces the old object, so the plan must get it through
                // its project property; it still holds the previous instance.
                project = Project()
                photo = null
                plan.project = project
                plan.photo = null
                plan.clearWallUndo()
                applyMode()
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    // --- Persistenz: kleine Textdatei, atomar geschrieben -------------------

    private fun loadProject() {
        // No file gives an empty project; a parse error gives one too, after the broken file is
        // copied aside.
        project = try {
            if (projectFile.exists()) ProjectIO.parse(projectFile.readText())
            else Project()
        } catch (e: Exception) {
            // Datei für die Fehlersuche aufbewahren statt beim nächsten
            // Speichern stillschweigend zu überschreiben
            Log.w(TAG, "load failed: ${e.javaClass.simpleName}")
            try {
                // The copy name ends in the current milliseconds, so every failed load keeps its
                // own copy; a failed copy is ignored.
                projectFile.copyTo(File(filesDir, "project.defekt-" + System.currentTimeMillis()),
                    overwrite = true)
            } catch (_: Exception) {
            }
            Project()
        }
        // Foto nur laden, wenn das Projekt eines hat; fehlt es, gilt das Projekt als fotolos
        photo = if (project.photo) {
            (try { BitmapFactory.decodeFile(photoFile.absolutePath) } catch (_: Exception) { null })
                .also { if (it == null) project.photo = false }
        } else null
    }

    private fun saveProject() {
        try {
            // Erst vollständig schreiben, synchronisieren und erst danach
            // atomar ersetzen. `use` schließt den Stream auch im Fehlerfall.
            val tmp = File(filesDir, "project.tmp")
            // use closes the stream even when writing or syncing throws.
            tmp.outputStream().use { out ->
                out.write(ProjectIO.serialize(project).toByteArray())
                // fd.sync pushes the bytes to storage before the rename, so the renamed file is
                // complete.
                out.fd.sync()   // Daten plattenseitig, bevor umbenannt wird
            }
            // Rename replaces the project file in one step; the fallback write on failure is not
            // atomic.
            if (!tmp.renameTo(projectFile)) {
                // Umbenennen fehlgeschlagen: direkt schreiben.
                projectFile.writeText(ProjectIO.serialize(project))
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "save failed: ${e.javaClass.simpleName}")
            // Every shown caller runs on the main thread, so the toast can be shown directly.
            toast("Speichern fehlgeschlagen")
        }
    }

    // --- Export -----------------------------------------------------------

    private fun exportPng() {
        // Export needs at least one point; otherwise only a toast is shown.
        if (project.points.isEmpty()) { toast("Zuerst Messpunkte erfassen."); return }
        launchExport(
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "image/png"
                // ExportNames supplies the suggested file name for the picker.
                putExtra(Intent.EXTRA_TITLE, ExportNames.png())
            },
            REQ_EXPORT_PNG
        )
    }

    private fun exportCsv() {
        if (project.points.isEmpty()) { toast("Zuerst Messpunkte erfassen."); return }
        // Minute-resolution stamp used only in the suggested file name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.GERMANY).format(java.util.Date())
        launchExport(
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "text/csv"
                putExtra(Intent.EXTRA_TITLE, "wlan-heatmap-$stamp.csv")
            },
            REQ_EXPORT_CSV
        )
    }

    /** Startet den Zielauswahl-Dialog und meldet Fehler im Statustext. */
    private fun launchExport(intent: Intent, requestCode: Int) {
        // Both exports share this launcher, so a missing or forbidden picker shows in the status
        // line instead of crashing.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, requestCode)
        } catch (_: ActivityNotFoundException) {
            reportExport("Dateiauswahl nicht verfügbar.")
        } catch (_: SecurityException) {
            reportExport("Dateiauswahl nicht erlaubt.")
        }
    }

    /**
     * The message sits above the usual summary; the next refreshStatus replaces it with the
     * summary alone.
     */
    private fun reportExport(message: String) {
        status.text = "$message\n${Stats.summary(project.points)}"
    }

    private fun writeCsv(uri: Uri) {
        try {
            // "wt" kürzt eine vorhandene Zieldatei.
            contentResolver.openOutputStream(uri, "wt").use { out ->
                if (out == null) throw IOException("Kein Ausgabestrom")
                // Content from ExportCsv is written as UTF-8 bytes.
                out.write(ExportCsv.build(project.points).toByteArray(Charsets.UTF_8))
            }
            reportExport("CSV gespeichert")
        } catch (e: Exception) {
            Log.w(TAG, "CSV export failed: ${e.javaClass.simpleName}")
            reportExport("CSV konnte nicht gespeichert werden.")
        }
    }

    private fun writePng(uri: Uri) {
        try {
            val stamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(java.util.Date())
            // The current time is rendered into the image; the bitmap is recycled in finally
            // whether or not writing succeeded.
            val bmp = ExportImage.render(project, photo, stamp)
            try {
                // "wt" kürzt eine vorhandene Zieldatei.
                contentResolver.openOutputStream(uri, "wt").use { out ->
                    if (out == null) throw IOException("Kein Ausgabestrom")
                    // A false compress result is turned into an IOException, giving the same
                    // failure message as a stream error.
                    if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("PNG nicht geschrieben")
                }
                reportExport("PNG gespeichert")
            } finally {
                bmp.recycle()
            }
        } catch (e: Exception) {
            Log.w(TAG, "PNG export failed: ${e.javaClass.simpleName}")
            reportExport("PNG konnte nicht gespeichert werden.")
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Reads a raw resource completely as text and closes the reader.
     */
    private fun readRaw(res: Int): String =
        resources.openRawResource(res).bufferedReader().use { it.readText() }

    private fun showHelp() {
        val text = TextView(this).apply {
            // Help joins two raw text resources with a blank line between them.
            setText(readRaw(R.raw.nutzung) + "\n\n" + readRaw(R.raw.installation))
            textSize = 14f
            setTextColor(pal.text)
            setTextIsSelectable(true)
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        // The ScrollView lets long help text fit, and selectable text allows copying parts of it.
        AlertDialog.Builder(this)
            .setTitle("Hilfe")
            .setView(ScrollView(this).apply { addView(text) })
            .setPositiveButton("Schließen", null)
            .show()
    }

    companion object {
        /**
         * Request codes only need to be distinct: 11 for permissions, 12 to 14 for the document
         * results dispatched in onActivityResult.
         */
        private const val REQ_LOC = 11
        private const val REQ_PHOTO = 12
        private const val REQ_EXPORT_PNG = 13
        private const val REQ_EXPORT_CSV = 14
        private const val TAG = "DwWlanHeatmap"
        /**
         * KEY_ASKED is a preference key; KEY_MODE and KEY_ERASE are bundle keys for rotation.
         */
        private const val KEY_ASKED = "locAsked"
        private const val KEY_MODE = "mode"
        private const val KEY_ERASE = "erase"
    }
}
