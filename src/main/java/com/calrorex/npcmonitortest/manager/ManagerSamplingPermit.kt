/*
 * Callbacks that grant or suspend sampling; the token and transport callbacks default to zero and
 * no-ops.
 */
package com.calrorex.npcmonitortest.manager

interface ManagerSamplingPermit {
    fun authorized(link: String, epoch: Long, untilMono: Long)
    fun generationToken(): Long = 0
    fun transportAvailable() = Unit
    fun transportUnavailable() = Unit
    fun suspendSampling()
}
