/*
 * Restyles a platform Switch so its whole look comes from a custom track drawable. The thumb is a
 * transparent placeholder that only gives the switch a 28dp thumb size, while Track paints the
 * pill, the knob and an ON/OFF label from the checked state. apply is called once per view; after
 * that, Track redraws itself on every state change.
 */
package com.calrorex.npcmonitortest

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.Switch
import kotlin.math.min

internal object AutoBossSwitchStyle {
  fun apply(view: Switch) {
    val density = view.resources.displayMetrics.density
    view.apply {
      showText = false
      splitTrack = false
      // Tint lists are cleared so the platform does not recolor the transparent thumb or the
      // hand-painted track.
      thumbTintList = null
      trackTintList = null
      // The switch still measures and moves this thumb, but nothing of it shows; the visible knob
      // is drawn inside Track.draw.
      thumbDrawable =
          object : ColorDrawable(Color.TRANSPARENT) {
            override fun getIntrinsicWidth(): Int = (28f * density).toInt()
            override fun getIntrinsicHeight(): Int = (28f * density).toInt()
          }
      trackDrawable = Track(density)
      switchMinWidth = (68f * density).toInt()
      switchPadding = (8f * density).toInt()
      minHeight = (CommercialUiTokens.TOUCH_DP * density).toInt()
      textSize = 14f
    }
  }

  private class Track(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun getIntrinsicWidth(): Int = (68f * density).toInt()

    override fun getIntrinsicHeight(): Int = (32f * density).toInt()

    /**
     * Being stateful makes the switch forward its checked state to onStateChange, which always
     * asks for a redraw.
     */
    override fun isStateful(): Boolean = true
    override fun onStateChange(state: IntArray): Boolean {
      invalidateSelf()
      return true
    }

    override fun draw(canvas: Canvas) {
      val checked = android.R.attr.state_checked in state
      val bounds = RectF(bounds)
      // The track is capped at 32dp tall and centred vertically: at density 2 on a 96px-tall view,
      // height is 64px and top is centerY minus 32.
      val height = min(bounds.height(), 32f * density)
      val top = bounds.centerY() - height / 2f
      val track = RectF(bounds.left, top, bounds.right, top + height)
      paint.color = if (checked) 0xFF15803D.toInt() else 0xFF303B31.toInt()
      canvas.drawRoundRect(track, height / 2f, height / 2f, paint)
      // The shared paint is switched to STROKE for the border, then back to FILL, because later
      // draws depend on the fill style.
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = density
      paint.color = 0xFFB68538.toInt()
      canvas.drawRoundRect(track, height / 2f, height / 2f, paint)
      paint.style = Paint.Style.FILL
      // The knob radius is 0.38 of the track height, centred half a height in from the active end:
      // a 64px track gives a radius of about 24.3px, 32px from the edge.
      val knobRadius = height * 0.38f
      val knobX = if (checked) track.right - height / 2f else track.left + height / 2f
      paint.color = 0xFFF4EBD3.toInt()
      canvas.drawCircle(knobX, track.centerY(), knobRadius, paint)
      paint.textSize = 11f * density
      paint.typeface = Typeface.DEFAULT_BOLD
      paint.textAlign = Paint.Align.CENTER
      // The label is centred in the track width minus one height, on the side away from the knob.
      // The offset by half of ascent plus descent puts the text's middle on the track centre.
      val labelLeft = if (checked) track.left else track.left + height
      canvas.drawText(
          if (checked) "ON" else "OFF",
          labelLeft + (track.width() - height) / 2f,
          track.centerY() - (paint.ascent() + paint.descent()) / 2f,
          paint,
      )
    }

    override fun setAlpha(alpha: Int) {
      paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
      paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
  }
}
