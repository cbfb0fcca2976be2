/*
 * The detector's thresholds, written once: HSV ranges of the blue name text and the green HP bar
 * (OpenCV hue 0..180, saturation and value 0..255), and the size, merge, marker and work limits in
 * pixels of the doubled analysis frame.
 */
package com.calrorex.npcmonitortest.detection

data class BossDetectorConfig(
    val blueHueLow: Double = 100.0,
    val blueHueHigh: Double = 130.0,
    val blueSaturationLow: Double = 120.0,
    val blueValueLow: Double = 120.0,
    val greenHueLow: Double = 40.0,
    val greenHueHigh: Double = 80.0,
    val greenSaturationLow: Double = 120.0,
    val greenValueLow: Double = 100.0,
    /** Above this many 8-connected groups in one mask the pass is OVER_BUDGET. */
    val maxComponents: Int = 400,
    val fragmentPixelsMin: Int = 8,
    val heightMax: Double = 48.0,
    val fragmentGapMax: Double = 14.0,
    val fragmentVerticalOverlapMin: Double = 0.5,
    val outerWidthMax: Double = 480.0,
    val nameWidthMin: Double = 40.0,
    val nameHeightMin: Double = 10.0,
    /** Share of a name box's columns that hold blue pixels. */
    val coverageMin: Double = 0.4,
    /** HP bar: at most this tall, this many times wider than tall, within this many name heights. */
    val hpHeightMax: Double = 16.0,
    val hpAspectMin: Double = 3.0,
    val hpDistanceMax: Double = 2.0,
    /** Attribute circle: radius in name heights, searched this many name heights beside the name. */
    val circleRadiusMin: Double = 0.4,
    val circleRadiusMax: Double = 1.5,
    val circleSearch: Double = 4.0,
    /** Grey-level step between the ring and both sides for one of the 72 ray samples to count. */
    val ringContrastMin: Int = 24,
    val workLimit: Int = 20_000,
)
