/*
 * Enumerates eight named status values for triggers, carrying no extra data.
 */
package com.calrorex.npcmonitortest.detection

enum class TriggerStatus { CANDIDATE, CONFIRMED, ACCEPTED, NO_CANDIDATE, SUPPRESSED_COOLDOWN, SUPPRESSED_EXECUTION, DUPLICATE_FRAME, OVER_BUDGET }
