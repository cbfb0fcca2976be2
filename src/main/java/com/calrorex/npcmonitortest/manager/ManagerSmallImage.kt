/*
 * Compares two small grayscale frames of the same size, byte by byte as unsigned values: the mean
 * absolute difference and the share of cells that moved by more than pixelDelta.
 */
package com.calrorex.npcmonitortest.manager

object ManagerSmallImage {
    fun difference(current: ByteArray, reference: ByteArray, pixelDelta: Int): ManagerImageDifference {
        require(current.size == reference.size && current.isNotEmpty())
        var sum = 0L
        var changed = 0
        for (i in current.indices) {
            val d = kotlin.math.abs((current[i].toInt() and 0xFF) - (reference[i].toInt() and 0xFF))
            sum += d
            if (d > pixelDelta) changed++
        }
        return ManagerImageDifference(sum.toDouble() / current.size, changed.toDouble() / current.size)
    }
}
