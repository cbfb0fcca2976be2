/*
 * Finds attribute-circle markers beside a name box in the grey image of the doubled analysis frame:
 * OpenCV's Hough transform proposes circles left and right of the name, and each is measured along
 * 72 rays (one per 5 degrees) into CircleArcEvidence: rays inside the frame, rays where the ring
 * stands out from both sides, 8 sectors reached, the longest run of unsupported rays, rays whose
 * opposite ray is also supported, the mean ring contrast and the RMS radial offset of the ring.
 * prepare takes one frame; query then works in that frame's global analysis coordinates.
 */
package com.calrorex.npcmonitortest.detection

import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class CircleMarkerFinder(private val config: BossDetectorConfig) : AutoCloseable {
    private val grey = Mat()
    private val circles = Mat()
    private var bytes = ByteArray(0)

    fun prepare(analysisRgb: Mat) {
        Imgproc.cvtColor(analysisRgb, grey, Imgproc.COLOR_RGB2GRAY)
        if (bytes.size != grey.rows() * grey.cols()) bytes = ByteArray(grey.rows() * grey.cols())
        grey.get(0, 0, bytes)
    }

    fun query(name: BossBox): List<NpcMarker> {
        val h = name.height
        val left = (name.x - h * config.circleSearch).toInt().coerceIn(0, grey.cols() - 1)
        val right = (name.right + h * config.circleSearch).toInt().coerceIn(left + 1, grey.cols())
        val top = (name.centerY - h * config.circleRadiusMax * 1.5).toInt().coerceIn(0, grey.rows() - 1)
        val bottom = (name.centerY + h * config.circleRadiusMax * 1.5).toInt().coerceIn(top + 1, grey.rows())
        val window = grey.submat(Rect(left, top, right - left, bottom - top))
        try {
            Imgproc.HoughCircles(
                window, circles, Imgproc.HOUGH_GRADIENT, 1.0, h, 100.0, 18.0,
                (h * config.circleRadiusMin).roundToInt(), (h * config.circleRadiusMax).roundToInt(),
            )
        } finally {
            window.release()
        }
        return (0 until circles.cols()).mapNotNull { i ->
            val (x, y, r) = circles.get(0, i).let { Triple(it[0] + left, it[1] + top, it[2]) }
            // A circle inside the name is a letter, not a marker.
            if (x >= name.x && x <= name.right) return@mapNotNull null
            val arc = arc(x, y, r)
            NpcMarker(
                MarkerKind.ATTRIBUTE_CIRCLE, BossBox(x - r, y - r, 2 * r, 2 * r), (Math.PI * 2 * r).roundToInt(),
                arc.supported / 72.0, arc.sectors, arc,
            )
        }
    }

    private fun grey(x: Double, y: Double): Int? {
        val px = x.roundToInt()
        val py = y.roundToInt()
        if (px !in 0 until grey.cols() || py !in 0 until grey.rows()) return null
        return bytes[py * grey.cols() + px].toInt() and 0xFF
    }

    private fun arc(cx: Double, cy: Double, r: Double): CircleArcEvidence {
        val supported = BooleanArray(72)
        var visible = 0
        var contrast = 0
        var squares = 0.0
        for (i in 0 until 72) {
            val dx = cos(Math.toRadians(i * 5.0))
            val dy = sin(Math.toRadians(i * 5.0))
            val inside = grey(cx + dx * r * 0.6, cy + dy * r * 0.6) ?: continue
            val outside = grey(cx + dx * r * 1.4, cy + dy * r * 1.4) ?: continue
            visible++
            // The ring's strongest point between 0.8 and 1.2 radii on this ray.
            val (radius, ring) = (0..8).map { 0.8 + it * 0.05 }
                .map { it to (grey(cx + dx * r * it, cy + dy * r * it) ?: 0) }
                .maxBy { kotlin.math.abs(it.second - (inside + outside) / 2) }
            val step = minOf(kotlin.math.abs(ring - inside), kotlin.math.abs(ring - outside))
            if (step >= config.ringContrastMin) {
                supported[i] = true
                contrast += step
                squares += (radius - 1.0) * (radius - 1.0)
            }
        }
        val count = supported.count { it }
        var gap = 0
        var run = 0
        // Twice round the circle so a gap across ray 0 is measured whole.
        for (i in 0 until 144) { run = if (supported[i % 72]) 0 else run + 1; gap = maxOf(gap, minOf(run, 72)) }
        return CircleArcEvidence(
            visible = visible,
            supported = count,
            sectors = (0 until 8).count { s -> (0 until 9).any { supported[s * 9 + it] } },
            longestGap = gap,
            paired = (0 until 72).count { supported[it] && supported[(it + 36) % 72] },
            contrast = if (count == 0) 0 else contrast / count,
            radialDeviation = if (count == 0) 1.0 else sqrt(squares / count),
        )
    }

    override fun close() {
        grey.release()
        circles.release()
    }
}
