/*
 * Runs image work one task at a time on a single daemon thread, so pending tasks never keep the
 * JVM alive; a submission rejected after close() makes execute() return false.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.Executors

class ManagerImageWorker : ManagerImageWork {
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "ManagerOuterROI").apply { isDaemon = true }
    }
    override fun execute(action: () -> Unit): Boolean =
        try { executor.execute { action() }; true } catch (e: RuntimeException) { false }
    override fun close() { executor.shutdownNow() }
}
