/*
 * Names the two kinds of on-screen marker a detection can report.
 */
package com.calrorex.npcmonitortest.detection

enum class MarkerKind { HP, ATTRIBUTE_CIRCLE }
