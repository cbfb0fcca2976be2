/*
 * The live screen capture: the MediaProjection the user granted, its VirtualDisplay mirroring the
 * screen at the pipeline's capture size, and the ImageReader whose newest frame goes to
 * AutoBossPipeline.offer, with the DisplaySpace the capture was sized for. isReady holds while all
 * three are open; close releases them (also when the system stops the projection).
 */
package com.calrorex.npcmonitortest

import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler

object CaptureSessionState {
    @Volatile var projection: MediaProjection? = null; private set
    @Volatile var virtualDisplay: VirtualDisplay? = null; private set
    @Volatile var imageReader: ImageReader? = null; private set
    /** The display snapshot the capture was sized for; AutoBossPipeline drops frames of another one. */
    @Volatile var display: DisplaySpace? = null; internal set

    fun isReady(): Boolean = projection != null && virtualDisplay != null && imageReader != null

    /**
     * onLost runs on handler's thread when the system stops the projection.
     */
    @Synchronized
    fun open(projection: MediaProjection, space: DisplaySpace, handler: Handler, onLost: () -> Unit) {
        close()
        val (width, height) = space.captureSize(AutoBossPipeline.CAPTURE_LONG_SIDE)
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        reader.setOnImageAvailableListener({ it.acquireLatestImage()?.let(AutoBossPipeline::offer) }, handler)
        // Android 14 refuses createVirtualDisplay before a callback is registered.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                if (this@CaptureSessionState.projection === projection) { close(); onLost() }
            }
        }, handler)
        this.projection = projection
        imageReader = reader
        display = space
        virtualDisplay = projection.createVirtualDisplay(
            "auto-boss-capture", width, height, space.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler,
        )
    }

    @Synchronized
    fun close() {
        val open = projection
        projection = null
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        display = null
        open?.stop()
    }
}
