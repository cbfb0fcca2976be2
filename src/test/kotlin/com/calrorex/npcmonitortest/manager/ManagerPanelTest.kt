/*
 * Jobs 17-18 through ManagerHost as the overlay holds it: a code typed into the pairing panel links
 * the device, a reverse link is unlinked by one confirm, and a run start checks the entitlement again.
 */
package com.calrorex.npcmonitortest.manager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.calrorex.npcmonitortest.manager.transport.ManagerHttpPairing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.manager.ManagerServerStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ManagerPanelTest {
    private lateinit var server: ManagerServerStandIn

    @Before fun up() { server = ManagerServerStandIn() }
    @After fun down() = server.close()

    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        fail(what)
    }

    private fun until(host: ManagerHost, mode: LinkMode) = waitFor("$mode") { host.repository.read().mode == mode }

    private fun button(panel: ManagerPairingPanel, label: String): Button? =
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<Button>().singleOrNull { it.text == label && it.isShown }

    /** Waits for the shown button labelled label, then clicks it. */
    private fun click(panel: ManagerPairingPanel, label: String) {
        waitFor(label) { button(panel, label) != null }
        button(panel, label)!!.performClick()
    }

    /** A ManagerHost and its pairing panel, shown as the overlay shows it once the link is read. */
    private fun shown(): Pair<ManagerHost, ManagerPairingPanel> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ManagerHost(activity, Handler(Looper.getMainLooper()), { NativeReportValues(true, 0, false) }, { 0L })
        val panel = host.pairingPanel() as ManagerPairingPanel
        activity.setContentView(panel)
        until(host, LinkMode.UNLINKED)
        return host to panel
    }

    @Test fun codeTypedInPanelLinks() {
        val (host, panel) = shown()
        val code = server.issueCode()
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<EditText>().single().setText(code)
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<Button>().single { it.text == "Gửi mã" }.performClick()
        until(host, LinkMode.WAITING)
        server.confirmClaim(code)
        until(host, LinkMode.LINKED)
    }

    @Test fun reverseLinkIsUnlinkedByOneConfirm() {
        val (host, panel) = shown()
        click(panel, "Tạo mã")
        waitFor("code") { button(panel, "Kiểm tra") != null }
        server.confirmSession((panel.getChildAt(2) as TextView).text.toString().replace(" ", ""), "chu-so-huu")
        click(panel, "Kiểm tra")
        click(panel, "Hoàn tất")
        until(host, LinkMode.LINKED)
        waitFor("linked view without the v1 code entry") { button(panel, "Gửi mã") == null && button(panel, "Hủy liên kết") != null }
        click(panel, "Hủy liên kết")
        click(panel, "Xác nhận hủy")
        until(host, LinkMode.UNLINKED)
        assertTrue(server.links.values.single().revoked)
    }

    @Test fun runStartAfterExpiredChecksTheEntitlementAgain() {
        val (host, _) = shown()
        val engine = ManagerPairingEngine(host.repository, ManagerHttpPairing(host.pairingHttp), SystemClock::elapsedRealtime)
        val code = server.issueCode()
        engine.open(); engine.claim(code) { true }; server.confirmClaim(code); engine.complete { true }
        host.start()
        try {
            waitFor("EXPIRED") { host.telemetryDiagnostic == "EXPIRED" }
            val link = server.links.values.single()
            assertEquals(1, link.checks)
            host.reportStarted()
            waitFor("a second check") { link.checks == 2 }
        } finally {
            host.stop()
        }
    }
}
