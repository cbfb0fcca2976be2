/*
 * Jobs 1-3 as a user starts them: MainActivity under Robolectric with the always-refusing licence
 * stand-in on https://license-api.example. The Compose screens are driven through their semantics
 * (type into the field, press the button), and the popup is read from its dialog window. The
 * device key lives in the in-memory AndroidKeyStore stand-in, since Robolectric has none.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import org.robolectric.RuntimeEnvironment
import com.calrorex.npcmonitortest.license.LicenseResult
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.license.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseFlowTest {
    private lateinit var server: LicenseServerStandIn
    /**
     * "ABV2-" followed by 32 hexadecimal characters. Used as a key shape that passes the client's
     * format check, so the request reaches the server.
     */
    private val wellFormed = "ABV2-" + "0123456789ABCDEF".repeat(2)

    @Before fun start() {
        // Animations off, as a user may set them: the start preview's endless drift never lets the looper idle.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Installed before any activity starts, so the device key can be created.
        AndroidKeyStoreStandIn.install()
        // The server's TLS keystore file comes from the license.keystore system property, which
        // the test run must set.
        server = LicenseServerStandIn.start(443, File(System.getProperty("license.keystore")), "changeit".toCharArray())
    }

    @After fun stop() = server.stop()

    @Test fun noSavedSessionOpensLicense() {
        // With no saved session, the first screen is the licence entry.
        assertEquals(MainActivity.AppScreen.LICENSE, launch().appScreen)
    }

    @Test fun activationReachesStandInAndShowsItsRefusal() {
        val activity = launch()
        type(activity, wellFormed)
        click(activity, "KÍCH HOẠT")
        // The refusal appears as a dialog, so the popup's text is polled until it shows.
        val popup = waitFor { popupText() }
        assertTrue(popup, popup.contains("INVALID_LICENSE_KEY"))
        assertTrue(server.paths().contains("/commercial/v1/challenge"))
        assertEquals(MainActivity.AppScreen.LICENSE, activity.appScreen)
        // A refused activation leaves monitoring unauthorised.
        assertFalse(MonitorAuthorization.canStart())
    }

    @Test fun blankOrMalformedKeyIsRefusedBeforeAnyRequest() {
        val activity = launch()
        // With the field still empty, the activation button is marked disabled in its semantics.
        assertTrue(nodes(activity.window.decorView).first { "KÍCH HOẠT" in texts(listOf(it)) }.config.contains(SemanticsProperties.Disabled))
        type(activity, "ABV2-NOT-A-KEY")
        click(activity, "KÍCH HOẠT")
        assertTrue(waitFor { popupText() }.contains("INVALID_LICENSE_KEY"))
        // Zero requests shows the malformed key was refused on the client.
        assertEquals(0, server.requestCount())
    }

    @Test fun resetReachesStandInAndShowsItsRefusal() {
        val activity = launch()
        type(activity, wellFormed)
        click(activity, "RESET KEY")
        // Field 1 is the second editable field, present once the reset form is open.
        type(activity, "ABCDEF", field = 1)
        click(activity, "RESET")
        // The reset refusal is shown as inline text on the screen rather than as a popup.
        val shown = waitFor { texts(activity).firstOrNull { it.contains("Mã lỗi") } }
        assertTrue(shown, shown.contains("RESET_NOT_AVAILABLE"))
        assertTrue(server.paths().contains("/commercial/v1/reset"))
    }

    @Test fun refusedSavedSessionGoesToLicense() {
        RuntimeEnvironment.getApplication().getSharedPreferences("npc_license_session", Context.MODE_PRIVATE)
            .edit().putString("token", "ab".repeat(32)).putString("license_key", wellFormed).commit()
        val activity = launch()
        val popup = waitFor { popupText() }
        assertEquals(MainActivity.AppScreen.LICENSE, activity.appScreen)
        assertTrue(popup, popup.contains("Mã lỗi"))
        assertTrue(server.requestCount() > 0)
        assertFalse(MonitorAuthorization.canStart())
    }

    /**
     * accept returns true for the current owner even when the result refuses. canStart is true
     * only for an ok result whose session expiry is still ahead.
     */
    @Test fun monitorAuthorizationNeverAuthorisesFailedOrStaleResults() {
        val now = Instant.now()
        val ok = LicenseResult(true, "ok", expiresAt = now.plusSeconds(3600).toString(), sessionExpiresAt = now.plusSeconds(300).toString())
        val owner = MonitorAuthorization.beginOwner()
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(ok = false, errorCode = "SESSION_REVOKED")))
        assertFalse(MonitorAuthorization.canStart())
        // An ok result whose session expired a second ago does not authorise.
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(sessionExpiresAt = now.minusSeconds(1).toString())))
        assertFalse(MonitorAuthorization.canStart())
        assertTrue(MonitorAuthorization.accept(owner, ok))
        assertTrue(MonitorAuthorization.canStart())
        // A server error after a success takes the authorisation away again.
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(ok = false, httpStatus = 503)))
        assertFalse(MonitorAuthorization.canStart())
        val stale = owner
        // A new owner makes the earlier one stale. Its results are then refused, and canStart does
        // not change.
        MonitorAuthorization.beginOwner()
        assertFalse(MonitorAuthorization.accept(stale, ok))
        assertFalse(MonitorAuthorization.canStart())
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
}
