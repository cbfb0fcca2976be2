/*
 * Stand-in for a frame of the capture ImageReader, which Robolectric cannot fill from a screen: an
 * android.media.Image in RGBA_8888 made from a given bitmap, one plane with pixel stride 4 and row
 * stride width * 4, as ImageReader.acquireLatestImage hands frames to AutoBossPipeline.offer.
 */
package com.calrorex.npcmonitortest

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.Image
import java.nio.ByteBuffer

class BitmapCaptureImage(bitmap: Bitmap, private val time: Long) : Image() {
    private val w = bitmap.width
    private val h = bitmap.height
    private val pixels = ByteBuffer.allocateDirect(bitmap.byteCount).also { bitmap.copyPixelsToBuffer(it); it.rewind() }
    var closed = false; private set

    override fun getFormat() = PixelFormat.RGBA_8888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = time
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = w * 4
        override fun getPixelStride() = 4
        override fun getBuffer(): ByteBuffer = pixels
    })
    override fun close() { closed = true }
}
