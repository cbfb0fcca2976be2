/*
 * Supplies the drawables and small view setups behind the menu look. panel() returns a PaperPanel
 * that paints a gradient paper fill, fibre strokes and two faded art drawables, all clipped to a
 * rounded box. action() returns a state list of gradient surfaces whose stroke thickens and
 * changes colour when pressed or activated. readingSurface() and action() both call
 * CommercialRefinementStyle.dark on the view before building their drawable, and heading() builds
 * on readingSurface(). The other helpers set up a non-interactive landscape image and a brand
 * label icon.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * Ink-painting menu styling: paper panels, dark ink action surfaces and a gold rim.
 */
internal object CommercialMenuStyle {
    const val INK = 0xFF102C27.toInt()
    /**
     * PAPER is also the middle stop of the panel's gradient fill.
     */
    const val PAPER = 0xFFE9D9B5.toInt()

    fun panel(view: View): Drawable =
        PaperPanel(view.context)

    fun readingSurface(view: View): Drawable {
        CommercialRefinementStyle.dark(view)
        return GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF18352E.toInt(), 0xFF102923.toInt())
        ).apply {
            cornerRadius = CommercialUiTokens.RADIUS_DP * view.resources.displayMetrics.density
        }
    }

    fun heading(view: TextView) {
        view.background = readingSurface(view)
        view.setTextColor(CommercialUiTokens.TITLE)
        view.typeface = Typeface.create(CommercialUiTokens.FONT, Typeface.BOLD)
        // On API 29 and later, force dark is turned off so the system does not recolour these
        // fixed heading colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) view.isForceDarkAllowed = false
    }

    fun action(view: View): Drawable {
        CommercialRefinementStyle.dark(view)
        return StateListDrawable().apply {
            // Entry order decides the look, since the first matching entry wins: disabled beats
            // pressed, pressed beats activated, and the empty set catches everything else. A view
            // that is both pressed and activated shows the pressed surface.
            addState(intArrayOf(-android.R.attr.state_enabled), surface(view, 0xFF102923.toInt()))
            addState(intArrayOf(android.R.attr.state_pressed), surface(view, CommercialUiTokens.PRESSED, pressed = true))
            addState(intArrayOf(android.R.attr.state_activated), surface(view, 0xFF67512A.toInt(), pressed = true))
            addState(intArrayOf(), surface(view, 0xFF1C3D32.toInt()))
        }
    }

    private fun surface(view: View, top: Int, pressed: Boolean = false): GradientDrawable =
        GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(top, CommercialUiTokens.BUTTON)
        ).apply {
            cornerRadius = CommercialUiTokens.RADIUS_DP * view.resources.displayMetrics.density
            setStroke(
                (view.resources.displayMetrics.density * (if (pressed) 2 else 1)).toInt().coerceAtLeast(1),
                if (pressed) 0xFFEDC16D.toInt() else CommercialUiTokens.GOLD
            )
        }

    /**
     * Paper-textured panel background with fibre strokes and faded bamboo and cloud art.
     */
    private class PaperPanel(context: Context) : Drawable() {
        private val density = context.resources.displayMetrics.density
        /**
         * One paint serves both the gradient fill and the fibre strokes, which is why draw swaps
         * its shader out and back.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val box = RectF()
        private val clip = Path()
        /**
         * The !! makes construction throw if either art drawable cannot be loaded.
         */
        private val bamboo = ContextCompat.getDrawable(context, R.drawable.commercial_bamboo)!!
        private val cloud = ContextCompat.getDrawable(context, R.drawable.commercial_cloud)!!
        /**
         * Holds the alpha passed to setAlpha and scales every layer drawn.
         */
        private var opacity = 255

        /**
         * The shader and clip path depend only on bounds, so they are rebuilt here instead of on
         * every draw; box is inset 1dp on each side.
         */
        override fun onBoundsChange(bounds: Rect) {
            box.set(bounds)
            box.inset(density, density)
            paint.shader = LinearGradient(
                box.left, box.top, box.right, box.bottom,
                intArrayOf(0xFFB99D6B.toInt(), PAPER, 0xFFD4BD8F.toInt()),
                null,
                Shader.TileMode.CLAMP
            )
            clip.reset()
            clip.addRoundRect(
                box,
                CommercialUiTokens.PANEL_RADIUS_DP * density,
                CommercialUiTokens.PANEL_RADIUS_DP * density,
                Path.Direction.CW
            )
        }

        override fun draw(canvas: Canvas) {
            val save = canvas.save()
            canvas.clipPath(clip)
            paint.style = Paint.Style.FILL
            // Paint alpha also modulates the shader, so this fades the gradient fill along with
            // everything else.
            paint.alpha = opacity
            canvas.drawRoundRect(
                box,
                CommercialUiTokens.PANEL_RADIUS_DP * density,
                CommercialUiTokens.PANEL_RADIUS_DP * density,
                paint
            )
            // The shader is taken off so the fibre lines use the flat colour; it is put back
            // before the canvas is restored so the next fill still has it.
            val shader = paint.shader
            paint.shader = null
            paint.color = 0x18785C34
            // Setting the colour above resets alpha to 0x18 (24), which is then scaled by opacity;
            // at opacity 128 it becomes 24 × 128 / 255 = 12.
            paint.alpha = opacity * 0x18 / 255
            paint.strokeWidth = density * .45f
            // Positions come from fixed modular steps, so the 64 strokes land in the same places
            // on every draw; index 3 gives x fraction 111 % 101 = 10, so 10/101, and y fraction
            // 159 % 97 = 62, so 62/97.
            repeat(64) { index ->
                val x = box.left + ((index * 37) % 101) / 101f * box.width()
                val y = box.top + ((index * 53) % 97) / 97f * box.height()
                canvas.drawLine(x, y, x + density * 3f, y + density * .5f, paint)
            }
            // The bamboo is a square at the top-left, 60dp or a third of the width, whichever is
            // smaller. The cloud sits near the top-right, capped at 80dp or half the width, and is
            // 24dp tall.
            val bambooSize = min(60f * density, box.width() / 3f)
            drawArt(canvas, bamboo, box.left, box.top, bambooSize, bambooSize, 0x73)
            drawArt(canvas, cloud, box.right - min(92f * density, box.width() / 2f), box.top + 8f * density,
                min(80f * density, box.width() / 2f), 24f * density, 0x6E)
            paint.shader = shader
            canvas.restoreToCount(save)
        }

        private fun drawArt(canvas: Canvas, drawable: Drawable, x: Float, y: Float, width: Float, height: Float, maxAlpha: Int) {
            drawable.setBounds(x.toInt(), y.toInt(), (x + width).toInt(), (y + height).toInt())
            // The art's own alpha ceiling is scaled by panel opacity, e.g. 0x73 (115) at opacity
            // 128 gives 57.
            drawable.alpha = maxAlpha * opacity / 255
            drawable.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            opacity = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            // The filter reaches only the paint-drawn fill and strokes; drawArt does not pass it
            // to the bamboo or cloud.
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    fun landscape(context: Context): ImageView =
        ImageView(context).apply {
            setImageResource(R.drawable.commercial_ink_landscape)
            scaleType = ImageView.ScaleType.FIT_CENTER
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    fun brand(view: TextView) {
        // The logo gets an explicit 18dp square, truncated to whole pixels, because
        // setCompoundDrawables uses bounds as set; if the drawable cannot be loaded, the safe
        // calls leave the start slot empty.
        val size = (18f * view.resources.displayMetrics.density).toInt()
        view.setCompoundDrawables(
            ContextCompat.getDrawable(view.context, R.drawable.auto_boss_logo_cutout)
                ?.mutate()?.apply { setBounds(0, 0, size, size) },
            null,
            null,
            null
        )
        view.compoundDrawablePadding = (3f * view.resources.displayMetrics.density).toInt()
    }
}
