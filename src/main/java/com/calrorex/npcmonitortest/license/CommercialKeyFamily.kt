/*
 * Classes of license key input: commercial, legacy or invalid.
 */
package com.calrorex.npcmonitortest.license

enum class CommercialKeyFamily { COMMERCIAL, LEGACY, INVALID }
