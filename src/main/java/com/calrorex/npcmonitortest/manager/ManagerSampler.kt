/*
 * Feeds the still-screen check of the manager telemetry. While the telemetry engine holds an
 * authorisation, offer takes the outer region of a captured frame, shrinks it to 64×64 gray cells
 * on the image worker and passes it to a ManagerFreezeEvaluator, at most once a minute; monitor
 * reads the evaluator's snapshot for the telemetry body. Suspension, a lost capture or a new
 * capture generation clears the history and moves generationToken on, so a body built from older
 * samples is not sent.
 */
package com.calrorex.npcmonitortest.manager

import android.graphics.Bitmap
import java.util.concurrent.atomic.AtomicLong

class ManagerSampler(
    private val mono: () -> Long,
    private val work: ManagerImageWork = ManagerImageWorker(),
    private val config: ManagerFreezeConfig = ManagerFreezeConfig(),
) : ManagerSamplingPermit {
    private val lock = Any()
    private var evaluator = ManagerFreezeEvaluator(config)
    private val generation = AtomicLong()
    @Volatile private var until = 0L
    @Volatile private var capture: Long? = null
    @Volatile private var lastOffer = Long.MIN_VALUE

    override fun authorized(link: String, epoch: Long, untilMono: Long) { until = untilMono }

    override fun generationToken(): Long = generation.get()

    override fun suspendSampling() {
        if (until != 0L) { until = 0L; reset() }
    }

    private fun reset() {
        generation.incrementAndGet()
        lastOffer = Long.MIN_VALUE
        synchronized(lock) { evaluator = ManagerFreezeEvaluator(config) }
    }

    /** Called per captured frame; frame stays the caller's and may be recycled after return. */
    fun offer(frame: Bitmap, region: ManagerPixelRect, captureGeneration: Long) {
        val now = mono()
        if (now >= until) return
        if (capture != captureGeneration) { capture = captureGeneration; reset() }
        if (lastOffer != Long.MIN_VALUE && now - lastOffer < 60_000L) return
        lastOffer = now
        val cells = Bitmap.createScaledBitmap(
            Bitmap.createBitmap(frame, region.x, region.y, region.width, region.height), 64, 64, true
        )
        val token = generation.get()
        work.execute {
            val pixels = IntArray(4096).also { cells.getPixels(it, 0, 64, 0, 0, 64, 64) }
            val gray = ByteArray(4096) { i ->
                val p = pixels[i]
                ((299 * (p shr 16 and 0xFF) + 587 * (p shr 8 and 0xFF) + 114 * (p and 0xFF)) / 1000).toByte()
            }
            synchronized(lock) { if (token == generation.get()) evaluator.sample(gray, now) }
        }
    }

    fun monitor(): ManagerMonitorSnapshot = synchronized(lock) { evaluator.snapshot(mono()) }

    fun captureLost(generation: Long) {
        if (capture == generation) { capture = null; reset() }
    }

    fun close() {
        until = 0L
        reset()
        work.close()
        ManagerSamplerBridge.detach(this)
    }
}
