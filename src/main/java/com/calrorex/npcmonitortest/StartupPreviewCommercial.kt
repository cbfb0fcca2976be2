/*
 * Shows a startup preview screen built from five drawables, and returns false without drawing
 * anything when any of them is missing from the package. StartupPreview keeps four pieces of
 * state (resumed visibility, the system animator duration scale, power-save mode and a clock that
 * ticks each second), fed by a lifecycle observer, a broadcast receiver, a settings content
 * observer and a looping coroutine. These feed the motion gate and the license presentation, which
 * go first to StartArtwork. Only when that call returns false does the function draw its own
 * layered scene of background, drifting mist, leaves and scrim, with the logo and LicensePanel
 * arranged by startLayoutPolicy.
 */
package com.calrorex.npcmonitortest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.delay

/**
 * Looks up the same five names that StartupPreview resolves, so it can be asked outside
 * composition; getIdentifier returns 0 for an unknown name, and one missing drawable makes the
 * result false. Both name lists must stay in step.
 */
fun startupPreviewAvailable(context: Context): Boolean = listOf(
    "background",
    "logo",
    "mist_01",
    "mist_02",
    "leaves",
).all { name ->
    context.resources.getIdentifier(
        "ux01_preview_$name",
        "drawable",
        context.packageName,
    ) != 0
}

@Composable
fun StartupPreview(
    expiresAt: String?,
    onOpenControls: () -> Unit,
    onSetupPermissions: (() -> Unit)? = null,
): Boolean {
    val context = LocalContext.current
    // Resolved once per context; the order of this list gives the indexes used below: 0
    // background, 1 logo, 2 mist_01, 3 mist_02 and 4 leaves.
    val ids = remember(context) {
        listOf(
            "background",
            "logo",
            "mist_01",
            "mist_02",
            "leaves",
        ).map { name ->
            context.resources.getIdentifier(
                "ux01_preview_$name",
                "drawable",
                context.packageName,
            )
        }
    }
    // This returns early, before any effect is registered or any content is emitted.
    if (ids.any { it == 0 }) return false

    // When the context is not a LifecycleOwner, lifecycle is null and visible stays false for
    // good, so the ticker never runs and the start button stays disabled.
    val lifecycle = (context as? LifecycleOwner)?.lifecycle
    var visible by remember {
        mutableStateOf(lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
    }
    // These starting values hold only until update() runs in the first DisposableEffect below,
    // which overwrites them.
    var animatorScale by remember { mutableFloatStateOf(0f) }
    var powerSave by remember { mutableStateOf(true) }
    var currentTimeMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }

    DisposableEffect(lifecycle) {
        // Re-reads all three inputs at once. A missing setting yields the 1f default, and any
        // exception from the read yields 0f. A null PowerManager counts as power save.
        fun update() {
            visible = lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true
            animatorScale = runCatching {
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                )
            }.getOrDefault(0f)
            powerSave = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: true
        }
        // Called once immediately, because addObserver alone would not refresh the animator scale
        // and power state read here.
        update()
        // Every lifecycle event re-runs update(), so returning to the foreground also refreshes
        // settings changed while the screen was away.
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle?.addObserver(observer)
        onDispose { lifecycle?.removeObserver(observer) }
    }

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context?, intent: Intent?) {
                // Re-queries PowerManager rather than reading the intent, so the state always
                // reflects the current mode.
                powerSave = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: true
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts the receiver may accept without
        // being exported; the registration is undone in onDispose.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }

    DisposableEffect(context) {
        // A main-looper handler makes onChange run on the main thread, where the Compose state is
        // written.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                animatorScale = runCatching {
                    Settings.Global.getFloat(
                        context.contentResolver,
                        Settings.Global.ANIMATOR_DURATION_SCALE,
                        1f,
                    )
                }.getOrDefault(0f)
            }
        }
        // Passing false for notifyForDescendants watches only this one setting's URI.
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        onDispose { context.contentResolver.unregisterContentObserver(observer) }
    }

    // Keyed on visible and expiresAt, so the loop is cancelled when the screen stops being resumed
    // and restarts when it returns. The clock therefore only advances while visible.
    LaunchedEffect(visible, expiresAt) {
        if (!visible) return@LaunchedEffect
        while (true) {
            currentTimeMillis = System.currentTimeMillis()
            delay(1_000L)
        }
    }

    val motionAllowed = startMotionAllowed(visible, animatorScale, powerSave)
    // The drift value is remembered across recompositions, so a pause keeps its current position
    // instead of snapping back to 0.
    val drift = remember { Animatable(0f) }
    // When motionAllowed turns false, the running animation is cancelled by the key change. When
    // it turns true again, animateTo resumes from the current value, moving over 20,000 ms per leg
    // and reversing, which gives a 40 s round trip.
    LaunchedEffect(motionAllowed) {
        if (motionAllowed) {
            drift.animateTo(
                1f,
                infiniteRepeatable(
                    animation = tween(20_000, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            )
        }
    }

    // Recomputed on every clock tick, so the displayed days and the canOpen flag follow
    // currentTimeMillis without any other trigger.
    val licensePresentation = startLicensePresentation(
        expiresAt = expiresAt,
        currentTimeMillis = currentTimeMillis,
        canStart = MonitorAuthorization.canStart(currentTimeMillis),
    )
    // Passing drift as a lambda means drift.value is read only where it is invoked, not here. A
    // true result ends this function before the scene below is built.
    if (StartArtwork(
            presentation = licensePresentation,
            visible = visible,
            motionAllowed = motionAllowed,
            driftProgress = { drift.value },
            onOpenControls = onOpenControls,
            onSetupPermissions = onSetupPermissions,
        )
    ) return true

    // The background bitmap is loaded here, and the painter is rebuilt only when that bitmap
    // changes.
    val background = ImageBitmap.imageResource(ids[0])
    val scenePainter = remember(background) { CandidateScenePainter(background) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .background(Color(0xFF121B19)),
    ) {
        Image(
            painter = scenePainter,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.CenterStart,
        )
        // The two mist layers share their own clipping box, so their overscale and translation
        // never draw past the screen bounds.
        Box(Modifier.matchParentSize().clipToBounds()) {
            Image(
                painterResource(ids[2]),
                null,
                Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // Overscale so the horizontal drift never uncovers the layer edges.
                        val maxOffset = PreviewArt.MIST_OVERSCAN_DP.dp.toPx()
                        // The scale adds twice the maximum offset to each axis. For example, at
                        // density 2, maxOffset is 40 px, and a 400 px width gives scaleX = 80 /
                        // 400 + 1 = 1.2. coerceAtLeast(1f) prevents division by zero before
                        // layout.
                        scaleX = maxOffset * 2 / size.width.coerceAtLeast(1f) + 1f
                        scaleY = maxOffset * 2 / size.height.coerceAtLeast(1f) + 1f
                        // The drift goes from 0 to 1, so the translation runs from -6 dp to +6 dp
                        // around the centre. It is fixed at 0 when motion is not allowed,
                        // regardless of where drift stopped.
                        translationX = if (motionAllowed) {
                            (drift.value - 0.5f) * PreviewArt.MIST_TRAVEL_DP.dp.toPx()
                        } else 0f
                        alpha = PreviewArt.MIST_ALPHA_1
                    },
                contentScale = ContentScale.Crop,
            )
            Image(
                painterResource(ids[3]),
                null,
                Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        val maxOffset = PreviewArt.MIST_OVERSCAN_DP.dp.toPx()
                        scaleX = maxOffset * 2 / size.width.coerceAtLeast(1f) + 1f
                        scaleY = maxOffset * 2 / size.height.coerceAtLeast(1f) + 1f
                        // Uses the mirrored expression, so at drift 0 this layer sits at +6 dp
                        // while mist_01 sits at -6 dp. The two layers always move in opposite
                        // directions.
                        translationX = if (motionAllowed) {
                            (0.5f - drift.value) * PreviewArt.MIST_TRAVEL_DP.dp.toPx()
                        } else 0f
                        alpha = PreviewArt.MIST_ALPHA_2
                    },
                contentScale = ContentScale.Crop,
            )
        }
        // The leaves layer does not move and is drawn at a fixed low alpha above the mist.
        Image(
            painterResource(ids[4]),
            null,
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = 0.18f },
            contentScale = ContentScale.Crop,
        )
        // A vertical gradient from transparent to dark is drawn over the artwork, beneath the logo
        // and panel.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color(0x8808110F)),
                    ),
                ),
        )

        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(12.dp),
        ) {
            // The policy sees the space left after safe-drawing insets and 12 dp padding, plus the
            // user's font scale, so larger text can change the arrangement on the same screen.
            val layoutPolicy = startLayoutPolicy(
                widthDp = maxWidth.value,
                heightDp = maxHeight.value,
                fontScale = LocalDensity.current.fontScale,
            )
            // In side-by-side mode the logo takes 34% of the row width and the panel 66%, with the
            // panel filling the full height.
            if (layoutPolicy.sideBySide) {
                Row(
                    Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    PreviewLogo(
                        imageId = ids[1],
                        modifier = Modifier
                            .weight(0.34f)
                            .height(layoutPolicy.logoHeight.dp),
                    )
                    LicensePanel(
                        presentation = licensePresentation,
                        visible = visible,
                        stacked = layoutPolicy.stackedCells,
                        onOpenControls = onOpenControls,
                        modifier = Modifier
                            .weight(0.66f)
                            .fillMaxHeight(),
                    )
                }
            } else {
                // In stacked mode the panel is capped at 540 dp wide and weight(1f) gives it all
                // the height left after the logo and gap.
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    PreviewLogo(
                        imageId = ids[1],
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(layoutPolicy.logoHeight.dp),
                    )
                    Spacer(Modifier.height(layoutPolicy.heroGap.dp))
                    LicensePanel(
                        presentation = licensePresentation,
                        visible = visible,
                        stacked = layoutPolicy.stackedCells,
                        onOpenControls = onOpenControls,
                        modifier = Modifier
                            .widthIn(max = 540.dp)
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }
            }
        }
    }

    return true
}

/**
 * Arranges the logo image above a fixed caption. The image uses weight(1f), so it takes whatever
 * height the caller's modifier leaves after the caption, and ContentScale.Fit keeps its whole
 * outline visible.
 */
@Composable
private fun PreviewLogo(imageId: Int, modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(imageId),
            contentDescription = "AutoBoss V2",
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = "UX-01 \u2022 B\u1ea2N XEM TR\u01af\u1edaC",
            color = Color(0xFFE8C27D),
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds the license card: a scrollable body with the status, a thank-you line, two LicenseCell
 * values and a permissions note, above a start button kept outside the scroll. The status turns a
 * different colour when presentation.canOpen is true.
 */
@Composable
private fun LicensePanel(
    presentation: StartLicensePresentation,
    visible: Boolean,
    stacked: Boolean,
    onOpenControls: () -> Unit,
    modifier: Modifier,
) {
    val border = Color(0xFFE8C27D)
    Column(
        modifier = modifier
            .background(Color(0xED111B18), RoundedCornerShape(22.dp))
            .border(1.dp, border, RoundedCornerShape(22.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Giving the scrolling body weight(1f) lets it shrink and scroll on short screens while
        // the button below stays pinned at the bottom of the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        Text(
            text = presentation.status,
            color = if (presentation.canOpen) Color(0xFFBCECB6) else border,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Cảm ơn bạn đã sử dụng AutoBoss V2",
            color = Color(0xFFE3EADB),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // The stacked flag comes from the layout policy. When it is set, the two cells take the
        // full width one above the other; otherwise they share one row in equal halves.
        if (stacked) {
            LicenseCell("CÒN LẠI", presentation.days, Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            LicenseCell("NGÀY HẾT HẠN", presentation.expiry, Modifier.fillMaxWidth())
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                LicenseCell("CÒN LẠI", presentation.days, Modifier.weight(1f))
                LicenseCell("NGÀY HẾT HẠN", presentation.expiry, Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(10.dp))
        Text(
            text = "Vui lòng thiết lập quyền vận hành cho app trước khi Khởi Động.",
            color = border,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(8.dp))
        // The button is enabled only when the screen is resumed and the presentation allows
        // opening; the lifecycle-null case therefore always leaves it disabled.
        Button(
            onClick = onOpenControls,
            enabled = visible && presentation.canOpen,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF8D1A18),
                contentColor = Color(0xFFFFE2A4),
            ),
        ) {
            Text(
                text = "🔥 Khởi Động",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
        }
    }
}

/**
 * Draws a bordered box with a small label above a large bold value, both centred. Width comes
 * entirely from the caller's modifier: full width when stacked, or a weight share in a row.
 */
@Composable
private fun LicenseCell(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .border(1.dp, Color(0xFF9F8558), RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = Color(0xFFE8C27D),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = value,
            color = Color(0xFFFFEAC6),
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
    }
}
