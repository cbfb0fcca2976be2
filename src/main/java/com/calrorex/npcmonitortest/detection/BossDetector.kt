/*
 * Finds a boss box in blue and green masks; context defaults to the blue mask at zero offset.
 */
package com.calrorex.npcmonitortest.detection

interface BossDetector {
    fun detect(
        blue: MaskView,
        green: MaskView,
        contextBlue: MaskView = blue,
        contextOffsetX: Int = 0,
        contextOffsetY: Int = 0,
        attribute: (BossBox) -> List<NpcMarker> = { emptyList() }
    ): DetectorResult
}
