/*
 * A read-only window onto a byte mask, where any non-zero byte counts as set.
 */
package com.calrorex.npcmonitortest.detection

data class MaskView(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val stride: Int = width,
    val offset: Int = 0
) {
    init {
        require(width > 0)
        require(height > 0)
        require(stride >= width)
        require(offset >= 0)
        // The arithmetic is in Long so it cannot overflow. The check ensures the last row's start
        // plus width fits in data.
        require(offset + (height - 1L) * stride + width <= data.size)
    }

    fun on(x: Int, y: Int): Boolean =
        data[offset + y * stride + x] != 0.toByte()

    fun crop(x: Int, y: Int, w: Int, h: Int): MaskView {
        require(x >= 0 && y >= 0 && x + w <= width && y + h <= height)
        // The crop shares the same array and stride and only moves the offset, so no bytes are
        // copied.
        return MaskView(data, w, h, stride, offset + y * stride + x)
    }
}
