/*
 * Pure rules behind the start preview: what the licence card says (status, whether the start
 * button opens, days left and expiry date), whether the decorative motion may run, and how logo,
 * hero gap and licence panel are arranged for a given size and font scale.
 */
package com.calrorex.npcmonitortest

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale

/**
 * verified follows MonitorAuthorization.canStart; canOpen only needs an unexpired (or unknown)
 * expiry, so START stays pressable while unverified and MainActivity re-verifies on the press.
 */
internal data class StartLicensePresentation(
    val status: String,
    val canOpen: Boolean,
    val days: String,
    val expiry: String,
    val verified: Boolean,
)

internal fun startLicensePresentation(
    expiresAt: String?,
    currentTimeMillis: Long,
    canStart: Boolean,
): StartLicensePresentation {
    // ISO 8601 with Z or an offset, with or without fractions; anything else counts as unknown.
    val expiryMillis = expiresAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    val expired = expiryMillis != null && expiryMillis <= currentTimeMillis
    return StartLicensePresentation(
        status = when {
            expired -> "● Đã hết hạn"
            canStart -> "● Đang hoạt động"
            else -> "● Chưa xác minh"
        },
        canOpen = !expired,
        days = expiryMillis?.let { "${(it - currentTimeMillis).coerceAtLeast(0L) / 86_400_000L} ngày" } ?: "—",
        expiry = expiryMillis?.let { SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(it)) } ?: "—",
        verified = canStart && !expired,
    )
}

/** Motion runs only on a resumed screen, with system animations on and power saving off. */
internal fun startMotionAllowed(visible: Boolean, animatorScale: Float, powerSave: Boolean): Boolean =
    visible && animatorScale > 0f && !powerSave

internal data class StartLayoutPolicy(
    val sideBySide: Boolean,
    val logoHeight: Float,
    val stackedCells: Boolean,
    val heroGap: Float,
)

internal fun startLayoutPolicy(widthDp: Float, heightDp: Float, fontScale: Float): StartLayoutPolicy {
    // A landscape area too short for logo, gap and panel in one column puts logo and panel in a row.
    val sideBySide = widthDp > heightDp && heightDp < 600f
    val panelWidth = if (sideBySide) widthDp * 0.66f else minOf(widthDp, 540f)
    return StartLayoutPolicy(
        sideBySide = sideBySide,
        logoHeight = if (sideBySide) heightDp * 0.6f else artworkLogoHeight(heightDp, fontScale),
        // Two cells side by side need about 180 dp each; large text stacks them as well.
        stackedCells = fontScale > 1.3f || panelWidth < 360f,
        heroGap = if (sideBySide) 0f else artworkHeroGap(heightDp, fontScale),
    )
}
