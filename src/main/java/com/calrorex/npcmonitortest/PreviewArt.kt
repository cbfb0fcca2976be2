/*
 * Fixed pixel size of the preview artwork, its scene band, and the mist overscan, travel and alpha
 * values.
 */
package com.calrorex.npcmonitortest

object PreviewArt {
    const val WIDTH = 1024
    const val HEIGHT = 1536
    const val SCENE_TOP = 246
    const val SCENE_HEIGHT = 453
    const val MIST_OVERSCAN_DP = 20f
    const val MIST_TRAVEL_DP = 12f
    const val MIST_ALPHA_1 = 0.055f
    const val MIST_ALPHA_2 = 0.035f
}
