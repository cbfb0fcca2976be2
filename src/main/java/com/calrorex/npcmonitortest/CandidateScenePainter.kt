/*
 * Paints a candidate image in Compose, scaled to the draw size. A 1024x1536 bitmap is cropped to a
 * 453-row band starting at row 246, and its intrinsic size reports that band. Any other size is
 * drawn whole.
 */
package com.calrorex.npcmonitortest

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal class CandidateScenePainter(private val bitmap: ImageBitmap) : Painter() {
  private val knownCandidate = bitmap.width == 1024 && bitmap.height == 1536

  override val intrinsicSize: Size =
      if (knownCandidate) Size(1024f, 453f)
      else Size(bitmap.width.toFloat(), bitmap.height.toFloat())

  override fun DrawScope.onDraw() {
    // Rounded destination sizes are kept at least 1px, so a draw area that rounds to zero still
    // gets a valid size.
    drawImage(
        image = bitmap,
        srcOffset = IntOffset(0, if (knownCandidate) 246 else 0),
        srcSize =
            IntSize(
                width = bitmap.width,
                height = if (knownCandidate) 453 else bitmap.height,
            ),
        dstSize =
            IntSize(
                width = size.width.roundToInt().coerceAtLeast(1),
                height = size.height.roundToInt().coerceAtLeast(1),
            ),
    )
  }
}
