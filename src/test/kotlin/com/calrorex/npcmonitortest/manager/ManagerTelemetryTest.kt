/*
 * Job 18: the entitlement step with the stand-in's EXPIRED answer stops sampling, and snapshots
 * through ManagerHttpDevice come back acked, duplicate or stale.
 */
package com.calrorex.npcmonitortest.manager

import com.calrorex.npcmonitortest.manager.transport.ManagerHttp
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpDevice
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpPairing
import com.calrorex.npcmonitortest.manager.transport.ManagerOrigin
import com.calrorex.npcmonitortest.manager.transport.telemetryJson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.manager.ManagerServerStandIn

/** The entitlement step against the stand-in's EXPIRED answer, and the snapshot path at the transport. */
class ManagerTelemetryTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var server: ManagerServerStandIn
    private val mono = { System.nanoTime() / 1_000_000 }

    @Before fun up() { server = ManagerServerStandIn() }
    @After fun down() = server.close()

    private fun http() = ManagerHttp(ManagerOrigin(server.origin), mono)

    private fun linked(): ManagerLinkRepository {
        val repo = ManagerLinkRepository(FileManagerLinkStore({ dir.root.resolve("link") }).boundTo(server.origin))
        val engine = ManagerPairingEngine(repo, ManagerHttpPairing(http()), mono)
        val code = server.issueCode()
        engine.open(); engine.claim(code) { true }; server.confirmClaim(code); engine.complete { true }
        return repo
    }

    @Test fun expiredEntitlementStopsSampling() {
        var authorized = 0
        var suspended = 0
        val permit = object : ManagerSamplingPermit {
            override fun authorized(link: String, epoch: Long, untilMono: Long) { authorized++ }
            override fun suspendSampling() { suspended++ }
        }
        val engine = ManagerTelemetryEngine(linked(), ManagerHttpDevice(http()),
            { ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.NO_REPORT) }, mono, ::telemetryJson, sampling = permit)
        val delay = engine.step { true }!!
        assertEquals("EXPIRED", engine.diagnostic)
        assertEquals(0, authorized)
        assertTrue(suspended > 0 && delay > 30 * 60_000L)
    }

    @Test fun snapshotAckDuplicateStale() {
        val token = linked().read().token!!
        val publication = NativeReportPublication({ NativeReportValues(true, 3, true) }, { 125_000L }, mono,
            ReportMetadataWorker(FileReportMetadataStore { dir.root.resolve("report") }))
        NativeReportCoordinator.process.initialize(NativeReportCoordinator.process.owner(), publication) {}
        val adapter = ReportSnapshotAdapter(publication)
        val read = generateSequence { adapter.tryRead().also { Thread.sleep(10) } }.take(300)
            .first { it is ReportSnapshotRead.Available } as ReportSnapshotRead.Available
        val device = ManagerHttpDevice(http())
        val window = device.window(token, { true }, Long.MAX_VALUE)
        val body = { seq: Long -> telemetryJson(read.snapshot, seq, window, window.anchor.now(mono())) }
        val second = body(2)
        fun put(json: String) = device.snapshot(token, json, { true }, Long.MAX_VALUE)
        assertEquals(ManagerSnapshotAck(2, false, false), put(second))
        assertEquals(ManagerSnapshotAck(2, true, false), put(second))
        assertEquals(ManagerSnapshotAck(2, false, true), put(body(1)))
        val report = server.links.getValue(token.value).lastBody!!["report"] as Map<*, *>
        assertEquals(3L, report["detected_boss_count"])
        assertEquals(125_000L, report["active_running_ms"])
    }
}
