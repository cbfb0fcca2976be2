/*
 * Holds the reset form's three fixed composable lambdas (the back arrow, the recovery code's
 * placeholder and its clear icon) as properties of one object. Each is created once, and the same
 * instance is reused wherever it is referenced.
 */
package com.calrorex.npcmonitortest.license

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal object ResetFormContent {
    val backArrow: @Composable (RowScope.() -> Unit) = { Text("‹", color = Color.White, fontSize = 32.sp) }
    val codePlaceholder = @Composable { Text("6 ký tự", color = Muted, fontSize = 14.sp) }
    val clearCodeIcon = @Composable { Glyph("cross", Muted, 16) }
}
