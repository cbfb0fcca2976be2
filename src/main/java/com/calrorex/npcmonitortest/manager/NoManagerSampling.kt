/*
 * Sampling permit that accepts authorization and suspension requests and ignores both.
 */
package com.calrorex.npcmonitortest.manager

internal object NoManagerSampling : ManagerSamplingPermit {
    override fun authorized(link: String, epoch: Long, untilMono: Long) {}
    override fun suspendSampling() {}
}
