/*
 * Jobs 1-3 as a user starts them: MainActivity under Robolectric with the always-refusing licence
 * stand-in on https://license-api.example. The Compose screens are driven through their semantics
 * (type into the field, press the button), and the popup is read from its dialog window. The
 * device key lives in the in-memory AndroidKeyStore stand-in, since Robolectric has none.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import com.calrorex.npcmonitortest.license.LicenseResult
import java.io.File
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.license.LicenseServerStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseFlowTest {
    private lateinit var server: LicenseServerStandIn
    private val wellFormed = "ABV2-" + "0123456789ABCDEF".repeat(2)

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = LicenseServerStandIn.start(443, File(System.getProperty("license.keystore")), "changeit".toCharArray())
    }

    @After fun stop() = server.stop()

    @Test fun noSavedSessionOpensLicense() {
        assertEquals(MainActivity.AppScreen.LICENSE, launch().appScreen)
    }

    @Test fun activationReachesStandInAndShowsItsRefusal() {
        val activity = launch()
        type(activity, wellFormed)
        click(activity, "KÍCH HOẠT")
        val popup = waitFor { popupText() }
        assertTrue(popup, popup.contains("INVALID_LICENSE_KEY"))
        assertTrue(server.paths().contains("/commercial/v1/challenge"))
        assertEquals(MainActivity.AppScreen.LICENSE, activity.appScreen)
        assertFalse(MonitorAuthorization.canStart())
    }

    @Test fun blankOrMalformedKeyIsRefusedBeforeAnyRequest() {
        val activity = launch()
        assertTrue(node(activity, "KÍCH HOẠT").config.contains(SemanticsProperties.Disabled))
        type(activity, "ABV2-NOT-A-KEY")
        click(activity, "KÍCH HOẠT")
        assertTrue(waitFor { popupText() }.contains("INVALID_LICENSE_KEY"))
        assertEquals(0, server.requestCount())
    }

    @Test fun resetReachesStandInAndShowsItsRefusal() {
        val activity = launch()
        type(activity, wellFormed)
        click(activity, "RESET KEY")
        type(activity, "ABCDEF", field = 1)
        click(activity, "RESET")
        val shown = waitFor { texts(root(activity)).firstOrNull { it.contains("Mã lỗi") } }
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

    @Test fun monitorAuthorizationNeverAuthorisesFailedOrStaleResults() {
        val now = Instant.now()
        val ok = LicenseResult(true, "ok", expiresAt = now.plusSeconds(3600).toString(), sessionExpiresAt = now.plusSeconds(300).toString())
        val owner = MonitorAuthorization.beginOwner()
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(ok = false, errorCode = "SESSION_REVOKED")))
        assertFalse(MonitorAuthorization.canStart())
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(sessionExpiresAt = now.minusSeconds(1).toString())))
        assertFalse(MonitorAuthorization.canStart())
        assertTrue(MonitorAuthorization.accept(owner, ok))
        assertTrue(MonitorAuthorization.canStart())
        assertTrue(MonitorAuthorization.accept(owner, ok.copy(ok = false, httpStatus = 503)))
        assertFalse(MonitorAuthorization.canStart())
        val stale = owner
        MonitorAuthorization.beginOwner()
        assertFalse(MonitorAuthorization.accept(stale, ok))
        assertFalse(MonitorAuthorization.canStart())
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun <T : Any> waitFor(read: () -> T?): T {
        repeat(200) {
            settle()
            read()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("nothing shown")
    }

    private fun root(activity: MainActivity): ViewRootForTest = composeRoot(activity.window.decorView)!!

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun texts(root: ViewRootForTest): List<String> =
        nodes(root).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    private fun popupText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::composeRoot)?.let { texts(it).joinToString("\n") }

    private fun node(activity: MainActivity, text: String): SemanticsNode =
        nodes(root(activity)).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    private fun click(activity: MainActivity, text: String) {
        node(activity, text).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun type(activity: MainActivity, value: String, field: Int = 0) {
        val fields = nodes(root(activity)).filter { it.config.contains(SemanticsActions.SetText) }
        fields[field].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle()
    }
}
