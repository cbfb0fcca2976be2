/*
 * Builds the report's text rows: count, cycles, whole active minutes and average minutes per boss.
 */
package com.calrorex.npcmonitortest

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Display values for the activity report.
 */
object ActivityReportValues {
    /**
     * Negative inputs clamp to zero; active time truncates to whole minutes, so 119999 ms shows 1.
     */
    fun rows(count: Int, cycles: Int, activeMillis: Long): List<String> = listOf(
        count.coerceAtLeast(0).toString(),
        cycles.coerceAtLeast(0).toString(),
        "${activeMillis.coerceAtLeast(0L) / 60_000L} phút",
        averageMinutesPerBoss(activeMillis, count)
    )

    fun averageMinutesPerBoss(activeMillis: Long, detectedBossCount: Int): String {
        if (detectedBossCount <= 0) return "—"
        // For example, 150000 ms over 2 bosses is 1.25, rounded half-up to 1.3 and shown as 1,3,
        // while 120000 over 2 gives 1.0, stripped to 1.
        val average = BigDecimal.valueOf(activeMillis.coerceAtLeast(0L))
            .divide(
                BigDecimal.valueOf(detectedBossCount.toLong())
                    .multiply(BigDecimal.valueOf(60_000L)),
                1,
                RoundingMode.HALF_UP
            )
            .stripTrailingZeros()
            .toPlainString()
        return "${average.replace('.', ',')} phút/Boss"
    }
}
