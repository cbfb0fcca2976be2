/*
 * While diagnostics are enabled, records a RESOURCE_SAMPLE event every minute with the app's used
 * heap and thread count; with diagnostics off it starts nothing. close stops the sampling.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import java.util.Timer
import kotlin.concurrent.timer

class E4RuntimeSampler(context: Context) {
    private val timer: Timer? = if (!E4Diagnostics.enabled) null else timer("e4-sampler", daemon = true, period = 60_000L) {
        val runtime = Runtime.getRuntime()
        E4Telemetry.note(
            E4EventKind.RESOURCE_SAMPLE,
            a = (runtime.totalMemory() - runtime.freeMemory()) / 1024,
            b = Thread.activeCount().toLong(),
        )
    }

    fun close() {
        timer?.cancel()
    }
}
