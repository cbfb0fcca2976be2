/*
 * Jobs 4-6 as a user meets them: MainActivity with a saved session whose verification cannot reach
 * a licence server (so the licence stays unauthorised) shows the START screen; the permission
 * dialog and the start button are driven through the Compose semantics and the dialog's buttons.
 * OverlayService is started directly, behind the licence, to check its foreground state.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.compose.ui.semantics.SemanticsActions
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class StartScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private var controller: ActivityController<MainActivity>? = null

    @Before fun keys() = AndroidKeyStoreStandIn.install()

    /** Destroying the activity ends its Compose loops, so the next test composes afresh. */
    @After fun close() { controller?.pause()?.stop()?.destroy(); settle() }

    @Test fun startShowsUnverifiedStatusAndTimeLeft() {
        val shown = texts(nodes(launchStart().window.decorView, merged = false))
        assertTrue(shown.toString(), "● Chưa xác minh" in shown && "10 ngày" in shown)
        assertFalse(MonitorAuthorization.canStart())
    }

    @Test fun permissionDialogListsWhatIsMissingAndOpensSettings() {
        val activity = launchStart()
        click(activity, "Vui lòng thiết lập quyền")
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "overlay" in message && "Hỗ trợ tiếp cận AutoBoss: chưa bật" in message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        click(activity, "Vui lòng thiết lập quyền")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        settle()
        val followUp = arrayListOf<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(followUp, "TRUY CẬP CÀI ĐẶT", View.FIND_VIEWS_WITH_TEXT)
        followUp.first { it is Button }.performClick()
        settle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test fun startWithoutAuthorisationReverifiesAndNeverStartsTheService() {
        val activity = launchStart()
        clickable(activity, "KHỞI ĐỘNG").config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals(MainActivity.AppScreen.CHECKING_LICENSE, activity.appScreen)
        awaitVerdict(activity)
        assertFalse(MonitorAuthorization.canStart())
        assertNull(shadowOf(app).nextStartedService)
        assertNull(OverlayService.activeInstance)
    }

    @Test fun startupPermissionsNeedAllThree() {
        assertTrue(StartupPermissions(true, true, true).ready)
        assertFalse(StartupPermissions(true, true, false).ready)
        assertEquals("Còn thiếu:\n• Hỗ trợ tiếp cận AutoBoss: đã bật nhưng chưa kết nối", StartupPermissions(true, true, false).description())
    }

    @Test fun overlayServiceRunsInForeground() {
        val started = Robolectric.buildService(OverlayService::class.java).create()
        val service = started.get()
        assertSame(service, OverlayService.activeInstance)
        assertFalse(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        started.destroy()
        assertNull(OverlayService.activeInstance)
    }

    /**
     * No licence server answers yet, so the saved session's check ends unauthorised on START.
     * Animations are off, as a user may set them: the preview's endless drift would otherwise never
     * let Robolectric's looper go idle.
     */
    private fun launchStart(): MainActivity {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        app.getSharedPreferences("npc_license_session", Context.MODE_PRIVATE).edit()
            .putString("token", "ab".repeat(32)).putString("license_key", "ABV2-" + "0123456789ABCDEF".repeat(2))
            .putString("license_expires_at", Instant.now().plus(Duration.ofDays(10)).plusSeconds(3600).toString()).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        awaitVerdict(activity)
        assertEquals(MainActivity.AppScreen.START, activity.appScreen)
        return activity
    }

    private fun awaitVerdict(activity: MainActivity) =
        waitFor { activity.appScreen.takeIf { it != MainActivity.AppScreen.CHECKING_LICENSE } }
}
