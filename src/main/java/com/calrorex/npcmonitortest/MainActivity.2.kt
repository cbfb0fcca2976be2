/*
 * Draws the Compose screens shown before monitoring begins: a full-screen progress spinner while
 * the license is being checked, and a startup screen laid over a fixed background image. The
 * startup screen refreshes the current time once a minute and turns the expiresAt string into
 * epoch milliseconds with parseExpiryMillis. It passes the remaining time to
 * StartUiGeometry.remaining for display. MonitorAuthorization.canStart picks the status label, and
 * its result goes to Ux02StartupActions together with the start and permission callbacks. Every
 * overlay is sized and offset as a fraction of one 2:3 design box, so the whole layout scales as a
 * unit.
 */
package com.calrorex.npcmonitortest

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Shown while the license check is pending, with the spinner centered on the same background color
 * that StartupScreen uses.
 */
@Composable
internal fun LicenseCheckingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090909)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color(0xFFFFD27A))
    }
}

@Composable
internal fun StartupScreen(
    expiresAt: String,
    onStart: () -> Unit,
    onSetupPermissions: () -> Unit,
) {
    // When Ux01StartupPreview returns true, the function returns at once and nothing below is
    // composed, including the minute timer.
    if (Ux01StartupPreview(expiresAt, onStart, onSetupPermissions)) return

    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Keyed on expiresAt, so a new expiry string restarts the loop, and the loop ends when the
    // screen leaves composition. Each write to now triggers recomposition, which refreshes both
    // the remaining time and the canStart check, at most a minute late.
    LaunchedEffect(expiresAt) {
        while (true) {
            now = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // Parsed only when expiresAt changes. A null result, from a blank or unparseable string,
    // leaves remainingMillis null too; otherwise the remaining time is clamped at zero so a past
    // expiry never gives negative time.
    val expiryMillis = remember(expiresAt) { parseExpiryMillis(expiresAt) }
    val remainingMillis = expiryMillis?.let { (it - now).coerceAtLeast(0L) }
    val remaining = StartUiGeometry.remaining(remainingMillis)
    val licenseAccepted = MonitorAuthorization.canStart(now)
    // Floored at 0.1 so the font-size divisions below can never divide by zero.
    val fontScale = LocalDensity.current.fontScale.coerceAtLeast(0.1f)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF090909)),
        contentAlignment = Alignment.Center,
    ) {
        // Largest 2:3 box that fits. On a 400×800 dp screen, min(400, 533.3) gives 400×600; on a
        // 600×600 dp screen, min(600, 400) also gives 400×600.
        val designWidth = minOf(maxWidth, maxHeight / 1.5f)
        val designHeight = designWidth * 1.5f
        Box(
            modifier = Modifier
                .width(designWidth)
                .height(designHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.auto_boss_start_background),
                contentDescription = "Auto Boss V2",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            // Status label area. Its offset and size are fractions of the design box, so it stays
            // over the same spot of the image at any screen size.
            Box(
                modifier = Modifier
                    .offset(
                        x = designWidth * 0.35f,
                        y = designHeight * 0.5358073f,
                    )
                    .width(designWidth * 0.35f)
                    .height(designHeight * 0.041015625f),
                contentAlignment = Alignment.Center,
            ) {
                    // Font size follows the design width and is divided by fontScale to cancel the
                    // user's text scaling. At width 400 dp and fontScale 1.2, 400×0.045=18 becomes
                    // 15 sp, which renders at 18 dp, the same as at scale 1.0.
                    Text(
                        text = if (licenseAccepted) {
                            "● Đang hoạt động"
                        } else {
                            "● Chưa xác minh"
                        },
                        color = if (licenseAccepted) Color(0xFF14632B) else Color(0xFF850F0F),
                        fontSize = (designWidth.value * 0.045f / fontScale).sp,
                        fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif,
                        maxLines = 1,
                    )
                }
            Box(
                modifier = Modifier
                    .offset(
                        x = designWidth * 0.285f,
                        y = designHeight * 0.6438802f,
                    )
                    .width(designWidth * 0.43f)
                    .height(designHeight * 0.048177082f),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the text that StartUiGeometry.remaining built from remainingMillis, scaled
                // the same way as the status label.
                Text(
                    remaining,
                    color = Color(0xFFFFE6A1),
                    fontSize = (designWidth.value * 0.035f / fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
            // Full-width strip painted in the screen background color over the lower part of the
            // image, where the action controls sit.
            Box(
                modifier = Modifier
                    .offset(y = designHeight * 0.70963544f)
                    .width(designWidth)
                    .height(designHeight * 0.14973958f)
                    .background(Color(0xFF090909)),
                contentAlignment = Alignment.Center,
            ) {
                Ux02StartupActions(
                    licenseAccepted,
                    true,
                    onSetupPermissions,
                    onStart,
                    Modifier.width(designWidth),
                )
            }
        }
    }
}

/**
 * Returns epoch milliseconds, or null when the input is null, blank or matches none of the
 * patterns.
 */
private fun parseExpiryMillis(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    // Tried in order. The X patterns accept an ISO 8601 zone such as Z or +07:00, while the quoted
    // 'Z' patterns take Z as a literal and rely on the UTC zone set below. Inputs with and without
    // milliseconds each have a pattern.
    val formats = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSX",
        "yyyy-MM-dd'T'HH:mm:ssX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
    )
    // firstNotNullOfOrNull stops at the first pattern that yields a time.
    return formats.firstNotNullOfOrNull { pattern ->
        try {
            val position = ParsePosition(0)
            // Only accept a pattern that consumes the whole input.
            SimpleDateFormat(pattern, Locale.US).apply {
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(value, position)?.takeIf { position.index == value.length }?.time
        } catch (e: Exception) {
            // Any exception only skips this pattern, so the next one is still tried.
            null
        }
    }
}
