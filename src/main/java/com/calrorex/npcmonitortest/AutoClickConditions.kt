/*
 * One snapshot of the flags that gate an auto-click, read by AutoClickEligibility; cooldown
 * defaults to not blocking.
 */
package com.calrorex.npcmonitortest

internal data class AutoClickConditions(
  val accepted: Boolean,
  val running: Boolean,
  val configuration: Boolean,
  val accessibility: Boolean,
  val capture: Boolean,
  val overlay: Boolean,
  val observation: Boolean,
  val generationCurrent: Boolean,
  val sessionCurrent: Boolean,
  val busy: Boolean,
  val wait: Boolean,
  val cooldown: Boolean = false,
)
