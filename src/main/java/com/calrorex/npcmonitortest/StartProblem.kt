/*
 * Start failure reasons, which StartValidation checks in declaration order.
 */
package com.calrorex.npcmonitortest

internal enum class StartProblem { LICENSE, CONFIGURATION, POINTS, KEY_POINT, ROI, ORIENTATION, ACCESSIBILITY, OVERLAY, CAPTURE }
