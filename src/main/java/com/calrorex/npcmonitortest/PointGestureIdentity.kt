/*
 * Names one point of one click sequence: the sequence id and the point's 0-based place in it, so
 * an ordered click and its completion callback belong to exactly one step.
 */
package com.calrorex.npcmonitortest

data class PointGestureIdentity(val sequence: Long, val index: Int)
