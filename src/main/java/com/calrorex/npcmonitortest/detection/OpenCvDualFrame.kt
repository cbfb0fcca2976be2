/*
 * Turns a capture Image with 4-byte pixels into RGB mats and HSV colour masks, reusing every
 * buffer between frames. prepare copies the first plane into a bitmap as wide as the row stride,
 * crops it to the visible size in rgb, and doubles it into analysisRgb. It then thresholds blue,
 * and green when asked, into masks. The masks wrap arrays that the next prepare overwrites, so
 * read them before preparing again; close frees the native mats and the bitmap.
 */
package com.calrorex.npcmonitortest.detection

import android.graphics.Bitmap
import android.media.Image
import java.nio.ByteBuffer
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class OpenCvDualFrame(
    private val config: BossDetectorConfig
) : AutoCloseable {
    val rgb = Mat()
    val analysisRgb = Mat()
    /**
     * This is set only by a prepare with needGreen true, and reading it before that throws. A
     * prepare without green leaves the previous mask in place.
     */
    lateinit var green: MaskView
        private set
    lateinit var blue: MaskView
        private set
    var copyMs = 0.0
        private set
    var prepareMs = 0.0
        private set

    private val rgba = Mat()
    private val hsv = Mat()
    private val greenMat = Mat()
    private val blueMat = Mat()
    private var bitmap: Bitmap? = null
    private var paddedBuffer: ByteBuffer? = null
    private var greenBytes = ByteArray(0)
    private var blueBytes = ByteArray(0)

    fun prepare(image: Image, needGreen: Boolean = true) {
        val startedAt = System.nanoTime()
        val plane = image.planes[0]
        require(plane.pixelStride == 4)
        // This is the row stride in pixels. For example, 2944 bytes / 4 = 736 for a 720-wide
        // image, so the bitmap includes the padding columns.
        val rowPixels = plane.rowStride / plane.pixelStride
        if (bitmap?.width != rowPixels || bitmap?.height != image.height) {
            bitmap?.recycle()
            bitmap = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
        }
        val frame = checkNotNull(bitmap)
        val source = plane.buffer.duplicate().apply { rewind() }
        val packedBytes = rowPixels * image.height * 4
        // Every row except the last must be full; the last row needs only its visible bytes.
        require(source.remaining() >= (image.height - 1) * plane.rowStride + image.width * 4)
        if (source.remaining() >= packedBytes) {
            frame.copyPixelsFromBuffer(source)
        } else {
            // The last row may be shorter than the row stride; pad it to the full bitmap size.
            val buffer = paddedBuffer
            if (buffer == null || buffer.capacity() != packedBytes) {
                paddedBuffer = ByteBuffer.allocateDirect(packedBytes)
            }
            val padded = checkNotNull(paddedBuffer)
            padded.clear()
            padded.put(source)
            // Setting the position to packedBytes before flip makes the limit the full bitmap
            // size. The unfilled tail lies in padding columns that are cropped away below.
            padded.position(packedBytes)
            padded.flip()
            frame.copyPixelsFromBuffer(padded)
        }
        copyMs = (System.nanoTime() - startedAt) / 1_000_000.0
        Utils.bitmapToMat(frame, rgba)
        // This drops the padding columns. The submat only views rgba, so it is released right
        // after the conversion.
        val visible = rgba.submat(Rect(0, 0, image.width, image.height))
        try {
            Imgproc.cvtColor(visible, rgb, Imgproc.COLOR_RGBA2RGB)
        } finally {
            visible.release()
        }
        // Analysis runs at twice the size, for example 720x1280 becomes 1440x2560, so mask
        // coordinates are doubled relative to rgb.
        val analysisSize = Size(image.width * 2.0, image.height * 2.0)
        Imgproc.resize(rgb, analysisRgb, analysisSize, 0.0, 0.0, Imgproc.INTER_CUBIC)
        Imgproc.cvtColor(analysisRgb, hsv, Imgproc.COLOR_RGB2HSV)
        // Pixels inside the configured range become 255 in blueMat and all others 0. Saturation
        // and value have no upper cut below 255.
        Core.inRange(
            hsv,
            Scalar(config.blueHueLow, config.blueSaturationLow, config.blueValueLow),
            Scalar(config.blueHueHigh, 255.0, 255.0),
            blueMat
        )
        val pixelCount = hsv.rows() * hsv.cols()
        if (blueBytes.size != pixelCount) blueBytes = ByteArray(pixelCount)
        blueMat.get(0, 0, blueBytes)
        blue = MaskView(blueBytes, hsv.cols(), hsv.rows())
        if (needGreen) {
            Core.inRange(
                hsv,
                Scalar(config.greenHueLow, config.greenSaturationLow, config.greenValueLow),
                Scalar(config.greenHueHigh, 255.0, 255.0),
                greenMat
            )
            if (greenBytes.size != pixelCount) greenBytes = ByteArray(pixelCount)
            greenMat.get(0, 0, greenBytes)
            green = MaskView(greenBytes, hsv.cols(), hsv.rows())
        }
        prepareMs = (System.nanoTime() - startedAt) / 1_000_000.0
    }

    override fun close() {
        bitmap?.recycle()
        bitmap = null
        paddedBuffer = null
        listOf(rgba, rgb, analysisRgb, hsv, greenMat, blueMat).forEach { it.release() }
        greenBytes = ByteArray(0)
        blueBytes = ByteArray(0)
    }
}
