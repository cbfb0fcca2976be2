/*
 * Tracks how long a 4096-cell grayscale frame has stayed unchanged, recording at most one sample
 * per minute. sample() keeps a frame only when it resembles both the previous sample and the
 * anchor, the first frame of the current run; any other frame restarts the run from itself.
 * snapshot() turns the kept timestamps into a report, which becomes empty 90 s after the newest
 * sample.
 */
package com.calrorex.npcmonitortest.manager

import java.util.ArrayDeque

class ManagerFreezeEvaluator(
    private val config: ManagerFreezeConfig = ManagerFreezeConfig(),
) {
    private var anchor: ByteArray? = null
    private var previous: ByteArray? = null
    private val times: ArrayDeque<Long> = ArrayDeque(MAX_SAMPLES)

    fun sample(gray: ByteArray, now: Long): ManagerMonitorSnapshot {
        require(gray.size == CELL_COUNT && now >= 0)
        val newest = times.peekLast()
        // Times that do not move forward are ignored, so the deque always stays in ascending
        // order.
        if (newest != null && now <= newest) return snapshot(now)
        // A long gap invalidates the history collected so far.
        if (newest != null && now - newest > FREEZE_WINDOW_MS) {
            previous = null
            anchor = null
            times.clear()
        }
        // For example, with the newest sample at 0 and now at 30 000, the frame comes too soon and
        // is not recorded.
        if (times.isNotEmpty() && now - times.peekLast() < FREEZE_MIN_INTERVAL_MS) return snapshot(now)

        // The frame must match both the previous sample and the anchor to extend the run.
        val stable = previous?.let { sampleSimilar(gray, it) && sampleSimilar(gray, anchor!!) }
        if (stable != true) {
            times.clear()
            anchor = gray.copyOf()
        }
        previous = gray.copyOf()
        times.addLast(now)
        // Keeping at most six samples limits the reported span to five intervals.
        if (times.size > MAX_SAMPLES) times.removeFirst()
        return snapshot(now)
    }

    private fun sampleSimilar(current: ByteArray, reference: ByteArray): Boolean {
        val difference = ManagerSmallImage.difference(current, reference, config.pixelDelta)
        return difference.mad <= config.mad && difference.changedRatio <= config.changedRatio
    }

    fun snapshot(now: Long): ManagerMonitorSnapshot {
        val newest = times.peekLast() ?: return ManagerMonitorSnapshot()
        // A time before the newest sample, or more than 90 s after it, gives the empty default
        // snapshot.
        if (now < newest || now - newest > FREEZE_WINDOW_MS) return ManagerMonitorSnapshot()
        return ManagerMonitorSnapshot(
            "VALID",
            times.size,
            newest - times.peekFirst(),
            now - newest,
        )
    }

    private companion object {
        const val MAX_SAMPLES = 6
        const val CELL_COUNT = 4096
        const val FREEZE_WINDOW_MS = 90_000L
        const val FREEZE_MIN_INTERVAL_MS = 60_000L
    }
}
