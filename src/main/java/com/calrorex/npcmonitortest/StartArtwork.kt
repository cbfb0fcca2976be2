/*
 * Draws the layered start artwork from the ux01_v3_* layers and the ux01_v4_* icons, and
 * returns false without drawing when any of them is missing from the package, so the caller falls
 * back to its own preview scene. Background, light rays, the two drifting mists, the character
 * and tiled foliage fill the screen; the logo sits on top and the licence panel (OrnatePanelFrame frame)
 * at the bottom, sized by artworkLogoHeight, artworkHeroGap and artworkPanelHeight. The field
 * and button frames are five-slice images laid out by sliceAxis.
 */
package com.calrorex.npcmonitortest

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Each name gets the "ux01_" prefix and is looked up as a drawable of this package. All three
 * button frames are listed because ArtworkStartButton picks one at runtime, so any one missing has
 * to fail the whole artwork up front.
 */
private val ARTWORK_LAYERS = listOf(
    "v3_background", "v3_light_rays", "v3_mist_01", "v3_mist_02", "v3_character", "v3_foliage",
    "v3_logo", "v3_license_frame", "v3_field_frame", "v3_verified", "v3_button_normal",
    "v3_button_pressed", "v3_button_disabled", "v4_calendar", "v4_hourglass", "v4_info", "v4_launch",
)

/**
 * Box stacks its children in declaration order, so everything is drawn back to front: background,
 * rays, mists, character, foliage, then the logo and licence panel. The Boolean result reports
 * whether anything was drawn.
 */
@Composable
internal fun StartArtwork(
    presentation: StartLicensePresentation,
    visible: Boolean,
    motionAllowed: Boolean,
    driftProgress: () -> Float,
    onOpenControls: () -> Unit,
    onSetupPermissions: (() -> Unit)?,
): Boolean {
    val context = LocalContext.current
    // getIdentifier returns 0 for a name that is not in the package. The map is remembered per
    // context, so the lookups run once rather than on every recomposition.
    val ids = remember(context) {
        ARTWORK_LAYERS.associateWith { context.resources.getIdentifier("ux01_$it", "drawable", context.packageName) }
    }
    // This returns before any composable is emitted, so a missing layer leaves nothing half drawn
    // and the caller can draw its fallback scene instead.
    if (ids.values.any { it == 0 }) return false
    val gold = Color(0xFFE8C27D)

    // clipToBounds keeps the overscaled mist images inside this box. The dark background colour
    // shows wherever the cropped images leave no pixels.
    Box(Modifier.fillMaxSize().clipToBounds().background(Color(0xFF121B19))) {
        Image(painterResource(ids.getValue("v3_background")), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        Image(
            painterResource(ids.getValue("v3_light_rays")), null,
            Modifier.fillMaxSize().graphicsLayer { alpha = 0.4f }, contentScale = ContentScale.Crop,
        )
        // The mists move in opposite directions around the centre while motion is allowed.
        ArtworkMist(ids.getValue("v3_mist_01"), PreviewArt.MIST_ALPHA_1, 1f, motionAllowed, driftProgress)
        // A direction of -1 mirrors the first mist's travel, so at any progress the two mists sit
        // on opposite sides of centre.
        ArtworkMist(ids.getValue("v3_mist_02"), PreviewArt.MIST_ALPHA_2, -1f, motionAllowed, driftProgress)
        // Fit keeps the character's aspect ratio, and its height is capped at 55% of the box,
        // centred.
        Image(
            painterResource(ids.getValue("v3_character")), null,
            Modifier.align(Alignment.Center).fillMaxHeight(0.55f), contentScale = ContentScale.Fit,
        )
        // Foliage is repeated at its own aspect ratio along the bottom edge instead of stretched.
        val foliage = ImageBitmap.imageResource(ids.getValue("v3_foliage"))
        // The foliage band is 120dp high along the bottom edge, and its tile width is worked out
        // from that height.
        Canvas(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(120.dp)) {
            // The tile width is the foliage width scaled to the band height. For example, a
            // 512x128 bitmap in a 120px band gives a 480px tile. Both coerceAtLeast calls keep the
            // division and the step positive.
            val tile = (foliage.width * size.height / foliage.height.coerceAtLeast(1)).coerceAtLeast(1f)
            for (x in tilePositions(0f, size.width, tile)) {
                // The tile width is rounded up with ceil while each offset is rounded to the
                // nearest pixel. Neighbouring tiles can therefore overlap by a pixel but never
                // leave a seam.
                drawImage(
                    foliage,
                    dstOffset = IntOffset(x.roundToInt(), 0),
                    dstSize = IntSize(ceil(tile).toInt(), size.height.roundToInt().coerceAtLeast(1)),
                )
            }
        }

        // maxHeight is measured after the safe-drawing insets and the 12dp padding. The logo and
        // panel are therefore sized from the space actually usable, not from the full screen.
        BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding().padding(12.dp)) {
            val fontScale = LocalDensity.current.fontScale
            val height = maxHeight.value
            // Example: height 700, logo 200 and gap 150 leave 350, so a policy panel height of 400
            // shrinks to 350. If logo and gap together exceed the height, the panel collapses to
            // 0.
            val logoHeight = artworkLogoHeight(height, fontScale)
            // The panel keeps its policy height but never overlaps the logo and the hero gap.
            val panelHeight = minOf(
                artworkPanelHeight(height, fontScale),
                height - logoHeight - artworkHeroGap(height, fontScale),
            ).coerceAtLeast(0f)
            // Fit scales the logo into the full width and logoHeight without distorting it. Its
            // description is the only accessibility label among the artwork images.
            Image(
                painterResource(ids.getValue("v3_logo")), "AutoBoss V2",
                Modifier.align(Alignment.TopCenter).fillMaxWidth().height(logoHeight.dp),
                contentScale = ContentScale.Fit,
            )
            // The panel is bottom-centred and stretches to the width, but no wider than 540dp.
            Box(
                Modifier.align(Alignment.BottomCenter).widthIn(max = 540.dp).fillMaxWidth().height(panelHeight.dp),
            ) {
                // matchParentSize gives the frame the panel's size without taking part in
                // measuring the Column drawn over it.
                OrnatePanelFrame(ids.getValue("v3_license_frame"), Modifier.matchParentSize())
                Column(
                    Modifier.matchParentSize().padding(horizontal = 28.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // weight(1f) leaves the scroll area only the height the start button does not
                    // take. Long text or a large font scale then scrolls here instead of pushing
                    // the button out of the panel.
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The verified icon shows only for a verified licence, which also
                            // turns the status text green instead of gold.
                            if (presentation.verified) {
                                Image(painterResource(ids.getValue("v3_verified")), null, Modifier.size(22.dp))
                                Spacer(Modifier.size(6.dp))
                            }
                            Text(
                                presentation.status,
                                color = if (presentation.verified) Color(0xFFBCECB6) else gold,
                                fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                            )
                        }
                        Text("Cảm ơn bạn đã sử dụng AutoBoss V2", color = Color(0xFFE3EADB), fontSize = 14.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(10.dp))
                        // Both fields take weight(1f), so they split the row equally whatever
                        // their text lengths.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            ArtworkField(ids, "v4_hourglass", "CÒN LẠI", presentation.days, Modifier.weight(1f))
                            ArtworkField(ids, "v4_calendar", "NGÀY HẾT HẠN", presentation.expiry, Modifier.weight(1f))
                        }
                        Spacer(Modifier.height(10.dp))
                        // With a null onSetupPermissions the row is shown but cannot be clicked.
                        Row(
                            Modifier.clickable(enabled = onSetupPermissions != null) { onSetupPermissions?.invoke() },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(painterResource(ids.getValue("v4_info")), null, Modifier.size(18.dp))
                            Spacer(Modifier.size(6.dp))
                            Text("Vui lòng thiết lập quyền vận hành cho app trước khi Khởi Động.", color = gold, fontSize = 14.sp)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // The button is enabled only when the artwork is visible and the presentation
                    // allows opening.
                    ArtworkStartButton(ids, enabled = visible && presentation.canOpen, onClick = onOpenControls)
                }
            }
        }
    }
    return true
}

/**
 * graphicsLayer scales about the layer's centre. For a 1000px-wide box with 20dp at density 2
 * (40px), scaleX is 80/1000 + 1 = 1.08, adding 40px on each side. The translation is (progress -
 * 0.5) times 12dp, so progress 0 gives -6dp and 1 gives +6dp, well inside the 20dp overscan.
 * Reading driftProgress inside the layer block updates only the layer, with no recomposition.
 */
@Composable
private fun ArtworkMist(@DrawableRes id: Int, alpha: Float, direction: Float, motionAllowed: Boolean, driftProgress: () -> Float) {
    Image(
        painterResource(id), null,
        Modifier.fillMaxSize().graphicsLayer {
            // Overscaled by the overscan on each side, so the drift never uncovers an edge.
            val overscan = PreviewArt.MIST_OVERSCAN_DP.dp.toPx()
            scaleX = overscan * 2 / size.width.coerceAtLeast(1f) + 1f
            scaleY = overscan * 2 / size.height.coerceAtLeast(1f) + 1f
            translationX = if (motionAllowed) (driftProgress() - 0.5f) * direction * PreviewArt.MIST_TRAVEL_DP.dp.toPx() else 0f
            this.alpha = alpha
        },
        contentScale = ContentScale.Crop,
    )
}

/**
 * The Box takes the Column's size, and the sliced frame is stretched behind it to match, so the
 * frame grows with the label and value text.
 */
@Composable
private fun ArtworkField(ids: Map<String, Int>, icon: String, label: String, value: String, modifier: Modifier) {
    Box(modifier) {
        SlicedImage(ids.getValue("v3_field_frame"), SliceSpecs.field, Modifier.matchParentSize())
        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(ids.getValue(icon)), null, Modifier.size(16.dp))
                Spacer(Modifier.size(4.dp))
                Text(label, color = Color(0xFFE8C27D), fontSize = 11.sp)
            }
            Text(value, color = Color(0xFFFFEAC6), fontSize = 19.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
        }
    }
}

/** The start button: its frame follows the normal, pressed and disabled states. */
@Composable
private fun ArtworkStartButton(ids: Map<String, Int>, enabled: Boolean, onClick: () -> Unit) {
    // The same interaction source goes to clickable, so pressed follows real touches on the
    // button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Disabled is checked first, so a disabled button never shows the pressed frame.
    val frame = when {
        !enabled -> "v3_button_disabled"
        pressed -> "v3_button_pressed"
        else -> "v3_button_normal"
    }
    // The indication is null, so swapping the frame image is the button's only press feedback.
    Box(
        Modifier.fillMaxWidth().height(60.dp)
            .clickable(interaction, null, enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        SlicedImage(ids.getValue(frame), SliceSpecs.button, Modifier.matchParentSize())
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(ids.getValue("v4_launch")), null, Modifier.size(24.dp))
            Spacer(Modifier.size(8.dp))
            startButtonLabel()
        }
    }
}

/**
 * Draws a five-slice frame: the fixed segments of both axes keep the uniform fit scale and the
 * stretch segments take the rest. The spec's cuts are in source pixels and are mapped onto the
 * loaded bitmap's own size.
 */
@Composable
private fun SlicedImage(@DrawableRes id: Int, spec: SliceSpec, modifier: Modifier) {
    val image = ImageBitmap.imageResource(id)
    Canvas(modifier) {
        // A canvas under one pixel in either direction draws nothing, which also keeps the scale
        // computation away from zero sizes.
        if (size.width < 1f || size.height < 1f) return@Canvas
        val scale = sliceScale(spec, size.width, size.height)
        // Destination cuts are rounded to whole pixels, so adjacent patches share an exact edge.
        val xs = sliceAxis(spec.x, size.width, scale).map { it.roundToInt() }
        val ys = sliceAxis(spec.y, size.height, scale).map { it.roundToInt() }
        // Spec cuts are mapped onto the loaded bitmap with integer arithmetic, multiplying before
        // dividing. For example, the field spec's 300 of 2166 on a 1083px bitmap becomes 150.
        val sx = spec.x.map { it * image.width / spec.width }
        val sy = spec.y.map { it * image.height / spec.height }
        // Six cuts per axis make five segments, so 25 patches each copy one source rectangle into
        // one destination rectangle.
        for (row in 0..4) for (col in 0..4) {
            val src = IntSize(sx[col + 1] - sx[col], sy[row + 1] - sy[row])
            val dst = IntSize(xs[col + 1] - xs[col], ys[row + 1] - ys[row])
            // A patch whose source or destination rounds to zero or less, such as a stretch
            // segment squeezed to nothing, is skipped instead of drawn.
            if (src.width <= 0 || src.height <= 0 || dst.width <= 0 || dst.height <= 0) continue
            drawImage(image, IntOffset(sx[col], sy[row]), src, IntOffset(xs[col], ys[row]), dst)
        }
    }
}
