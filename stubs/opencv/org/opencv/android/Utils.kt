// Stand-in for OpenCV's Android Utils (not in the openpnp OpenCV build): copies an ARGB_8888 bitmap into an
// RGBA CV_8UC4 Mat, as the Android original does. Only the member the app calls.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val rgba = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val color = pixels[i]
            rgba[i * 4] = (color shr 16).toByte()
            rgba[i * 4 + 1] = (color shr 8).toByte()
            rgba[i * 4 + 2] = color.toByte()
            rgba[i * 4 + 3] = (color ushr 24).toByte()
        }
        mat.create(height, width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
