/*
 * Where a licence verification was started from; E4Diagnostics records it by its ordinal and
 * uses OTHER when no origin is set on the thread.
 */
package com.calrorex.npcmonitortest

enum class E4VerifyOrigin { OTHER, STARTUP, START_BUTTON, ACTIVATION_FOLLOWUP, RUNTIME }
