/*
 * Draws an ornate panel frame from a drawable. The bitmap is first masked once, keeping only
 * pixels near colour-matched ones or inside a circle, and clearing a central rectangle. The canvas
 * then fills a notched dark background and draws two edge rails. Four masked strips of the artwork
 * (top, bottom, left and right) are placed on the panel's edges, all scaled by s so the source
 * width fills the canvas width.
 */
package com.calrorex.npcmonitortest

import android.graphics.Bitmap
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.res.imageResource

@Composable
internal fun OrnatePanelFrame(@DrawableRes id: Int, modifier: Modifier) {
    val source = ImageBitmap.imageResource(id)
    // The mask is rebuilt only when the loaded bitmap changes, not on every recomposition.
    val art = remember(source) {
        val input = source.asAndroidBitmap()
        val pixels = IntArray(input.width * input.height)
        input.getPixels(pixels, 0, input.width, 0, 0, input.width, input.height)
        val w = input.width; val h = input.height
        // Summed-area table with an extra zero row and column, so entry (y+1)(w+1)+x+1 counts
        // matching pixels in the rectangle from (0,0) to (x,y). row is the running count within
        // the current row.
        val summed = IntArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var row = 0
            for (x in 0 until w) {
                val c = pixels[y * w + x]
                val r = c ushr 16 and 255; val g = c ushr 8 and 255; val b = c and 255
                // Match test on the ARGB channels: green above 90 and red greater than green
                // greater than blue, each by a small margin.
                if (g > 90 && r > g * 1.015f && g > b * 1.05f) row++
                summed[(y + 1) * (w + 1) + x + 1] = summed[y * (w + 1) + x + 1] + row
            }
        }
        for (y in 0 until h) for (x in 0 until w) {
            // Four table lookups count matches in the window x-8..x+8, y-8..y+8, clamped to the
            // image. More than zero means a match lies within 8 pixels.
            val nearMatch = summed[(y + 9).coerceAtMost(h) * (w + 1) + (x + 9).coerceAtMost(w)] -
                summed[(y - 8).coerceAtLeast(0) * (w + 1) + (x + 9).coerceAtMost(w)] -
                summed[(y + 9).coerceAtMost(h) * (w + 1) + (x - 8).coerceAtLeast(0)] +
                summed[(y - 8).coerceAtLeast(0) * (w + 1) + (x - 8).coerceAtLeast(0)] > 0
            // Pixels with no nearby match that lie outside a radius of 130 around (980,185) become
            // fully transparent.
            if (!nearMatch && (x - 980) * (x - 980) + (y - 185) * (y - 185) > 130 * 130) pixels[y * w + x] = 0
            // Clear the central panel body.
            if (x in 175..1786 && y in 340..635) pixels[y * w + x] = 0
        }
        // Builds a new bitmap from the edited array, so the source image's pixels are left as they
        // were.
        Bitmap.createBitmap(pixels, input.width, input.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    Canvas(modifier) {
        // Converts source pixel units to canvas units. Every inset below is a source measurement
        // multiplied by s.
        val s = size.width / 1961f
        val sideCut = 70f * s
        val top = 165f * s
        val peakInset = 400f * s
        val shoulderInset = 450f * s
        val shoulderY = 205f * s
        val lowerMargin = 65f * s
        val frameTop = 210f * s
        // Translates so the source point (left, top) lands at (dx, dy), then scales by s. The
        // clips run after the transform, so their bounds are in source pixels.
        fun painted(path: Path, left: Float, top: Float, right: Float, bottom: Float, dx: Float, dy: Float) {
            withTransform({ translate(dx - left * s, dy - top * s); scale(s, s, Offset.Zero) }) {
                clipRect(left, top, right, bottom) { clipPath(path, ClipOp.Intersect) { drawImage(art) } }
            }
        }
        // The edges between the two inset points drop from top to shoulderY, lowering the middle
        // of the upper edge.
        val background = Path().apply {
            moveTo(sideCut, top); lineTo(peakInset, top); lineTo(shoulderInset, shoulderY)
            lineTo(size.width - shoulderInset, shoulderY); lineTo(size.width - peakInset, top)
            lineTo(size.width - sideCut, top); lineTo(size.width - sideCut, size.height - lowerMargin)
            lineTo(sideCut, size.height - lowerMargin); close()
        }
        drawPath(background, Color(0xF2101A17))
        // The wide dark stroke goes first, so the thin light stroke stays visible on top of it.
        for (x in listOf(sideCut, size.width - sideCut)) {
            drawLine(Color(0xFF6B4019), Offset(x, frameTop), Offset(x, size.height - lowerMargin), 8f * s)
            drawLine(Color(0xFFEAC16E), Offset(x, frameTop), Offset(x, size.height - lowerMargin), 3f * s)
        }
        val bandWindow = Path().apply {
            // With even-odd filling, the inner polygon inside the full-image rectangle becomes a
            // hole. The art is only drawn outside it.
            fillType = PathFillType.EvenOdd
            addRect(Rect(0f, 0f, 1961f, 751f))
            moveTo(135f, 230f); lineTo(410f, 230f); lineTo(455f, 250f); lineTo(780f, 250f); lineTo(855f, 320f); lineTo(1106f, 320f)
            lineTo(1181f, 250f); lineTo(1506f, 250f); lineTo(1551f, 230f); lineTo(1826f, 230f); lineTo(1826f, 370f)
            lineTo(1800f, 430f); lineTo(1826f, 490f); lineTo(1826f, 640f); lineTo(135f, 640f); lineTo(135f, 490f)
            lineTo(161f, 430f); lineTo(135f, 370f); close()
        }
        painted(bandWindow, 0f, 0f, 1961f, 310f, 0f, 0f)
        // Source rows 560 to 751 (191 rows) are anchored to the canvas bottom.
        painted(bandWindow, 0f, 560f, 1961f, 751f, 0f, size.height - 191f * s)
        // A 260-row side strip, offset by half its height so it is vertically centred.
        painted(bandWindow, 0f, 300f, 150f, 560f, 0f, size.height / 2f - 130f * s)
        // Shifted so the strip's 150 source columns end at the right edge.
        painted(bandWindow, 1811f, 300f, 1961f, 560f, size.width - 150f * s, size.height / 2f - 130f * s)
    }
}
