/*
 * Groups the run, generation, observation, profile, revision and geometry values for one
 * continuation.
 */
package com.calrorex.npcmonitortest

data class ContinuationContext(
    val run: Long,
    val gestureGeneration: Long,
    val observation: Long,
    val profileId: Int,
    val revision: Long,
    val geometry: String
)
