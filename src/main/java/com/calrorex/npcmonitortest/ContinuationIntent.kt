/*
 * Lists the requested states of a continuation: running, paused or stopped.
 */
package com.calrorex.npcmonitortest

enum class ContinuationIntent { RUNNING, PAUSED, STOPPED }
