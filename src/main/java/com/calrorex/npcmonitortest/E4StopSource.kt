/*
 * What stopped automation, recorded by E4Diagnostics.stop through its ordinal. No caller names a
 * source yet.
 */
package com.calrorex.npcmonitortest

enum class E4StopSource
