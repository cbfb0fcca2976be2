/*
 * Rules the manager jobs rest on: ManagerJson keeps key order and gives Long, and the freeze
 * evaluator calls a still screen frozen only over its window.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerJson
import org.junit.Assert.assertEquals
import org.junit.Test

class ManagerRulesTest {
    @Test fun jsonKeepsOrderAndGivesLong() {
        val text = ManagerJson.encode(linkedMapOf("z" to 1, "a" to listOf(linkedMapOf("k" to "v\"\n"), null, true), "m" to 2.5))
        assertEquals("""{"z":1,"a":[{"k":"v\"\n"},null,true],"m":2.5}""", text)
        val back = ManagerJson.parse(text)
        assertEquals(listOf("z", "a", "m"), back.keys.toList())
        assertEquals(1L, back["z"])
        assertEquals(text, ManagerJson.encode(back))
    }

    @Test fun stillScreenCountsOnlyOverItsWindow() {
        val evaluator = ManagerFreezeEvaluator()
        val still = ByteArray(4096) { 40 }
        evaluator.sample(still, 0)
        assertEquals(1, evaluator.sample(still, 30_000).count)
        evaluator.sample(ByteArray(4096) { if (it < 40) 90 else 40 }, 60_000)
        assertEquals(ManagerMonitorSnapshot("VALID", 3, 120_000, 0), evaluator.sample(still, 120_000))
        assertEquals(ManagerMonitorSnapshot(), evaluator.snapshot(210_001))
        assertEquals(1, evaluator.sample(ByteArray(4096) { 200.toByte() }, 180_000).count)
    }
}
