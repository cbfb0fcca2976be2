package com.calrorex.npcmonitortest.manager.transport

/** One HTTP reply: status, parsed body, start time and retry delay; toString hides the body. */
class ManagerHttpReply(
  val status: Int,
  val data: Map<String, Any?>,
  val startedMono: Long,
  val retryMs: Long
) { override fun toString() = "ManagerHttpReply($status,[REDACTED])" }
