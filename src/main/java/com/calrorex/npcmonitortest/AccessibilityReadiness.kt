/*
 * Lists three accessibility readiness states: SETTINGS, CONNECTING and READY.
 */
package com.calrorex.npcmonitortest

enum class AccessibilityReadiness { SETTINGS, CONNECTING, READY }
