/*
 * Fixed colours for the theme, where the 80 set builds the dark scheme and the 40 set builds the
 * light scheme.
 */
package com.calrorex.npcmonitortest.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80: Color = Color(0xFFD0BCFF)
val PurpleGrey80: Color = Color(0xFFCCC2DC)
val Pink80: Color = Color(0xFFEFB8C8)
val Purple40: Color = Color(0xFF6650A4)
val PurpleGrey40: Color = Color(0xFF625b71)
val Pink40: Color = Color(0xFF7D5260)
