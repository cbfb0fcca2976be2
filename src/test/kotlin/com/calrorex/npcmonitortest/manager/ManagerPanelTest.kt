/*
 * Job 17 as a user meets it: a code typed into the pairing panel from ManagerHost links the device.
 */
package com.calrorex.npcmonitortest.manager

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.manager.ManagerServerStandIn
import java.time.Duration

/** The pairing panel from ManagerHost, as the overlay shows it: a v1 code typed in reaches LINKED. */
@RunWith(RobolectricTestRunner::class)
class ManagerPanelTest {
    private lateinit var server: ManagerServerStandIn

    @Before fun up() { server = ManagerServerStandIn() }
    @After fun down() = server.close()

    private fun until(host: ManagerHost, mode: LinkMode) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (host.repository.read().mode == mode) return
            Thread.sleep(20)
        }
        assertEquals(mode, host.repository.read().mode)
    }

    @Test fun codeTypedInPanelLinks() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ManagerHost(activity, Handler(Looper.getMainLooper()), { NativeReportValues(true, 0, false) }, { 0L })
        val panel = host.pairingPanel() as ManagerPairingPanel
        activity.setContentView(panel)
        until(host, LinkMode.UNLINKED)
        val code = server.issueCode()
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<EditText>().single().setText(code)
        (0 until panel.childCount).map(panel::getChildAt).filterIsInstance<Button>().single { it.text == "Gửi mã" }.performClick()
        until(host, LinkMode.WAITING)
        server.confirmClaim(code)
        until(host, LinkMode.LINKED)
    }
}
