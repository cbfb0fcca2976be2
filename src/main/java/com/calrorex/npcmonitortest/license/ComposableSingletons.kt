/*
 * Holds three fixed composable lambdas as properties of one object. Each is created once, and the
 * same instance is reused wherever it is referenced.
 */
package com.calrorex.npcmonitortest.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
    val lambda1607423655: @Composable (RowScope.() -> Unit) = { Text("‹", color = Color.White, fontSize = 32.sp) }
    val lambda1169999052 = @Composable { Text("6 ký tự", color = Muted, fontSize = 14.sp) }
    val lambda1680834716 = @Composable { Glyph("cross", Muted, 16) }
}
