/*
 * Job 17 against the manager stand-in: v1 code claim to LINKED with the link stored, a wrong code
 * refused, unlink; a pairing job that throws leaves the work lane running; v2 reverse pairing to
 * LINKED.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerHttp
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpPairing
import com.calrorex.npcmonitortest.manager.transport.ManagerOrigin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import stubs.manager.ManagerServerStandIn

/** v1 claim/complete/unlink and v2 reverse pairing against the manager stand-in. */
class ManagerPairingTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: ManagerServerStandIn
    private val mono = { System.nanoTime() / 1_000_000 }

    @Before fun up() { server = ManagerServerStandIn() }
    @After fun down() = server.close()

    private fun repository() = ManagerLinkRepository(FileManagerLinkStore({ dir.root.resolve("link") }).boundTo(server.origin))
    private fun http() = ManagerHttp(ManagerOrigin(server.origin), mono)

    @Test fun v1ClaimCompleteUnlink() {
        val repo = repository()
        val engine = ManagerPairingEngine(repo, ManagerHttpPairing(http()), mono)
        engine.open()
        engine.claim("WRONG123") { true }
        assertEquals(LinkMode.UNLINKED, engine.view.mode)
        assertEquals("Mã không hợp lệ hoặc không còn khả dụng. Nhập mã mới từ Manager.", engine.view.message)
        val code = server.issueCode()
        engine.claim(code.lowercase()) { true }
        assertEquals(LinkMode.WAITING, engine.view.mode)
        engine.complete { true }
        assertEquals(LinkMode.WAITING, engine.view.mode)
        server.confirmClaim(code)
        engine.complete { true }
        assertEquals(LinkMode.LINKED, engine.view.mode)
        assertTrue(dir.root.resolve("link/link.bin").isFile)
        val token = repository().read().token!!.value
        engine.unlink(valid = { true })
        assertEquals(LinkMode.UNLINKED, repo.read().mode)
        assertTrue(server.links.getValue(token).revoked)
    }

    @Test fun aThrowingJobLeavesTheLaneRunningTheNextOne() {
        val lane = ManagerPairingWorkLane()
        val started = CountDownLatch(1)
        val go = CountDownLatch(1)
        val ran = CountDownLatch(1)
        lane.submit { started.countDown(); go.await(); throw IllegalStateException("engine") }
        started.await()
        lane.submit { ran.countDown() }
        go.countDown()
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        lane.close()
    }

    @Test fun v2ReversePairing() {
        val repo = repository()
        val engine = ReversePairingEngine(repo, ReversePendingStore(dir.root.resolve("staging")), http())
        val pending = engine.create()
        assertEquals("PENDING", engine.status()["state"])
        server.confirmSession(pending.code, "chu-so-huu")
        val linkId = engine.complete("chu-so-huu")
        assertEquals(LinkMode.LINKED, repo.read().mode)
        assertEquals(linkId, repo.read().linkId)
        assertNull(engine.pending())
    }
}
