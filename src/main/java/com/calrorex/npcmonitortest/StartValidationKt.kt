/*
 * Declares a 10,000 ms constant that Java callers reach through the StartValidationKt class.
 */
@file:JvmName("StartValidationKt")

package com.calrorex.npcmonitortest

const val ORIENTATION_GUIDANCE_MS = 10_000L
