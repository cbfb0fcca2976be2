package com.calrorex.npcmonitortest

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.math.roundToInt

class ToolbarDragListener internal constructor(
    private val toolbar: View,
    private val service: OverlayService
) : View.OnTouchListener {

    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val params = toolbar.layoutParams as WindowManager.LayoutParams
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                initialX = params.x
                initialY = params.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val width = service.displaySpace.snapshot().width
                val height = service.displaySpace.snapshot().height
                params.x = (initialX + (event.rawX - initialTouchX).roundToInt())
                    .coerceIn(0, (width - toolbar.width).coerceAtLeast(0))
                params.y = (initialY + (event.rawY - initialTouchY).roundToInt())
                    .coerceIn(0, (height - toolbar.height).coerceAtLeast(0))
                service.updateOwnedLayout(toolbar, params)
                true
            }
            MotionEvent.ACTION_UP -> {
                // A release where the toolbar never moved is a tap, which opens or closes the menu.
                if (params.x == initialX && params.y == initialY) toolbar.performClick()
                service.prefs.edit()
                    .putInt("toolbar_x", params.x)
                    .putInt("toolbar_y", params.y)
                    .apply()
                true
            }
            else -> false
        }
    }
}
