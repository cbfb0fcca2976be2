/*
 * The two actions of the fallback start screen: a settings button that opens the permission setup
 * and a play button that starts monitoring. Both draw the ux02_button_* frame of their state
 * (normal, pressed, disabled) under the ux02_settings / ux02_play icon. StartupActionsGeometry places
 * the row in the strip it is given. While the licence is not accepted the play icon is dimmed but
 * the button still answers, so MainActivity can re-verify on the press.
 */
package com.calrorex.npcmonitortest

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both buttons share the enabled flag, so one false value turns off setup and start together;
 * licenseAccepted only changes the play icon's alpha and never the click.
 */
@Composable
internal fun StartupActions(
    licenseAccepted: Boolean,
    enabled: Boolean,
    onSetupPermissions: () -> Unit,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxHeight lets maxHeight measure the whole strip the caller gives, and TopCenter pins
    // the row to its top.
    BoxWithConstraints(modifier.fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
        val strip = maxHeight.value
        // Offsets scale with the strip but the row height is capped at 64. For example, a 400 dp
        // strip gives a 40 top, 60 clearance and min(64, 300) = 64, while a 60 dp strip gives
        // min(64, 60 - 6 - 9) = 45.
        val geometry = StartupActionsGeometry(top = strip * 0.1f, maxHeight = 64f, bottomClearance = strip * 0.15f)
        // coerceAtLeast(0f) keeps the computed height from going negative.
        Row(
            Modifier
                .padding(top = geometry.top.dp, start = 16.dp, end = 16.dp)
                .fillMaxWidth()
                .height(minOf(geometry.maxHeight, strip - geometry.top - geometry.bottomClearance).coerceAtLeast(0f).dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Equal weights split the width left after 16 dp side padding and the 12 dp gap into
            // two halves.
            StartupActionButton(R.drawable.ux02_settings, "THIẾT LẬP QUYỀN", enabled, 1f, onSetupPermissions, Modifier.weight(1f))
            StartupActionButton(R.drawable.ux02_play, "KHỞI ĐỘNG", enabled, if (licenseAccepted) 1f else 0.5f, onStart, Modifier.weight(1f))
        }
    }
}

@Composable
private fun StartupActionButton(
    @DrawableRes icon: Int,
    label: String,
    enabled: Boolean,
    iconAlpha: Float,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // This source is also passed to clickable, so pressed follows real touches on this button.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The disabled frame wins even during a press, and pressed only shows while enabled.
    val frame = when {
        !enabled -> R.drawable.ux02_button_disabled
        pressed -> R.drawable.ux02_button_pressed
        else -> R.drawable.ux02_button_normal
    }
    // The indication is null, so the frame swap is the only press feedback; with enabled false,
    // clickable ignores taps.
    Box(
        modifier.fillMaxHeight().clickable(interaction, null, enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // FillBounds stretches the frame to the button's exact size, ignoring aspect ratio.
        Image(painterResource(frame), null, Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(icon), null, Modifier.size(22.dp).alpha(iconAlpha))
            Spacer(Modifier.size(6.dp))
            // The label colour dims when disabled, and maxLines = 1 stops a long label from
            // wrapping inside the fixed-height row.
            Text(label, color = if (enabled) Color(0xFFFFE6A1) else Color(0xFF9A8A6A), fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}
