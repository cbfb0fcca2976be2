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
  private val knownCandidate = bitmap.width == PreviewArt.WIDTH && bitmap.height == PreviewArt.HEIGHT

  override val intrinsicSize: Size =
      if (knownCandidate) Size(PreviewArt.WIDTH.toFloat(), PreviewArt.SCENE_HEIGHT.toFloat())
      else Size(bitmap.width.toFloat(), bitmap.height.toFloat())

  override fun DrawScope.onDraw() {
    // Rounded destination sizes are kept at least 1px, so a draw area that rounds to zero still
    // gets a valid size.
    drawImage(
        image = bitmap,
        srcOffset = IntOffset(0, if (knownCandidate) PreviewArt.SCENE_TOP else 0),
        srcSize =
            IntSize(
                width = bitmap.width,
                height = if (knownCandidate) PreviewArt.SCENE_HEIGHT else bitmap.height,
            ),
        dstSize =
            IntSize(
                width = size.width.roundToInt().coerceAtLeast(1),
                height = size.height.roundToInt().coerceAtLeast(1),
            ),
    )
  }
}
