/*
 * Reads the default display's full size, rotation, density and insets into a DisplaySpace, and
 * reports changes through the changed callback. Display events, configuration changes and observed
 * view layouts all funnel into refresh. refresh compares against the last stored value and calls
 * back with old and new only on a real difference. Construct, then call start to register
 * listeners, then close to unregister; after close every refresh returns at once. configure
 * prepares overlay layout params so that window positions use the same full-screen coordinates
 * that read measures.
 */
package com.calrorex.npcmonitortest

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager

class DisplaySpaceSource(
    base: Context,
    private val changed: (DisplaySpace, DisplaySpace) -> Unit,
) {
    private val displays = base.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * Construction throws if the default display can't be obtained.
     */
    private val display = displays.getDisplay(Display.DEFAULT_DISPLAY)
        ?: throw IllegalStateException("DISPLAY_UNAVAILABLE")
    private val displayContext = base.createDisplayContext(display)
    /**
     * On API 30+ a window context of the overlay type gives the WindowManager and resources tied
     * to overlay-type windows on this display.
     */
    val context: Context = if (Build.VERSION.SDK_INT >= 30) {
        displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null)
    } else {
        displayContext
    }
    val windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by read during construction, so it must stay below context, windowManager and display,
     * which read uses.
     */
    @Volatile private var last = read()
    private var started = false
    private var closed = false

    private val listener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) = Unit
        override fun onDisplayRemoved(id: Int) = Unit
        override fun onDisplayChanged(id: Int) {
            if (id == display.displayId) refresh()
        }
    }

    private val callbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(config: Configuration) = refresh()
        override fun onLowMemory() = Unit
    }

    private fun read(): DisplaySpace {
        val density = context.resources.displayMetrics.densityDpi
        if (Build.VERSION.SDK_INT >= 30) {
            // Maximum window metrics give the whole display rather than the app window. Insets
            // that ignore visibility still count bars that are hidden.
            val maximum = windowManager.maximumWindowMetrics
            val bars = maximum.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            return DisplaySpace(
                width = maximum.bounds.width(),
                height = maximum.bounds.height(),
                rotation = display.rotation,
                densityDpi = density,
                insetLeft = bars.left,
                insetTop = bars.top,
                insetRight = bars.right,
                insetBottom = bars.bottom,
            )
        }
        // Before API 30, real metrics give the full size, and insets stay zero.
        val legacy = DisplayMetrics()
        display.getRealMetrics(legacy)
        return DisplaySpace(
            width = legacy.widthPixels,
            height = legacy.heightPixels,
            rotation = display.rotation,
            densityDpi = density,
        )
    }

    /**
     * Reads fresh values without updating last or calling back.
     */
    fun snapshot(): DisplaySpace = read()

    /**
     * The last stored value, which may lag behind snapshot until refresh runs.
     */
    fun observedFrameKey(): List<Int> = last.frameKey

    fun start() {
        if (started || closed) return
        started = true
        displays.registerDisplayListener(listener, handler)
        context.registerComponentCallbacks(callbacks)
        diagnostic(last, "START")
    }

    fun refresh() {
        if (closed) return
        // A failed read, including DisplaySpace rejecting bad values, leaves last unchanged and
        // skips the callback.
        val current = try {
            read()
        } catch (e: RuntimeException) {
            Log.w("DISPLAY_BOUNDS", "event=UNAVAILABLE")
            return
        }
        val previous = last
        // Equality covers insets too, so an inset-only change calls back even though frameKey is
        // unchanged.
        if (current == previous) return
        last = current
        diagnostic(current, "CHANGE")
        changed(previous, current)
    }

    /**
     * Every layout change of the view triggers refresh; after close these calls return at once.
     */
    fun observe(view: View) = view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refresh() }

    fun close() {
        if (closed) return
        closed = true
        if (started) {
            displays.unregisterDisplayListener(listener)
            context.unregisterComponentCallbacks(callbacks)
        }
        handler.removeCallbacksAndMessages(null)
    }

    private fun diagnostic(current: DisplaySpace, event: String) {
        val resources = context.resources
        Log.i(
            "DISPLAY_BOUNDS",
            "event=$event display=${display.displayId} rotation=${current.rotation} " +
                "full=${current.width}x${current.height} density=${current.densityDpi} " +
                "insets=${current.insetLeft},${current.insetTop},${current.insetRight},${current.insetBottom} " +
                "resourceOrientation=${resources.configuration.orientation} " +
                "resources=${resources.displayMetrics.widthPixels}x${resources.displayMetrics.heightPixels}",
        )
    }

    companion object {
        fun configure(params: WindowManager.LayoutParams) {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            // START depends on layout direction; absolute LEFT keeps x measured from the left
            // edge.
            if (params.gravity == (Gravity.TOP or Gravity.START)) {
                params.gravity = Gravity.LEFT or Gravity.TOP
            }
            if (Build.VERSION.SDK_INT >= 30) {
                // Zero means the window is not shifted or shrunk to avoid system bars.
                params.fitInsetsTypes = 0
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            } else if (Build.VERSION.SDK_INT >= 28) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }
}
