/*
 * Sizes a logo and a panel from a height: above font scale 1.3 the panel takes what the logo
 * leaves, less 8.
 */
package com.calrorex.npcmonitortest

fun artworkLogoHeight(height: Float, fontScale: Float): Float =
    if (fontScale > 1.3f) (height * 0.12f).coerceIn(48f, 72f)
    else (height * 0.15f).coerceIn(56f, 120f)

fun artworkPanelHeight(height: Float, fontScale: Float): Float =
    if (fontScale > 1.3f) {
        (height - artworkLogoHeight(height, fontScale) - 8f).coerceAtLeast(160f)
    } else {
        (height * 0.52f).coerceAtLeast(240f)
    }
