/*
 * Jobs 7-9 and 12-13 on the overlay service, started directly behind the licence: toolbar drag and
 * restore, configuration panel and scan handles, the Auto Boss switch at the licence gate, the
 * activity report, point drag and dialog, slots with their point texts, the working-profile session,
 * the shown scan region after a slot load, and the profile import broadcast.
 */
package com.calrorex.npcmonitortest

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.keystore.AndroidKeyStoreStandIn
import java.time.Duration

/**
 * Each test creates an OverlayService with Robolectric and drives its overlay windows, dialogs and
 * preferences directly, with no activity or licence in front.
 */
@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    /**
     * Idling the main looper lets the work that creation posts finish, such as adding the toolbar
     * window.
     */
    private fun start(): OverlayService = Robolectric.buildService(OverlayService::class.java).create().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The views the shadow window manager holds for the service's display. The tests take last()
     * as the window added most recently.
     */
    private fun windows(service: OverlayService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.displaySpace.windowManager).views

    /**
     * Collects the text of every TextView below view, depth-first. EditText is a TextView, so
     * typed values count too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first TextView, depth-first, whose text equals text exactly. It returns null
     * when none matches.
     */
    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Sends one event with down time and event time both now, and no meta state. x and y are in
     * the view's own coordinates.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * A single move event carries the whole offset. The final idle runs whatever the release
     * posts, such as saving the position.
     */
    private fun drag(view: View, dx: Float, dy: Float) {
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy)
        touch(view, MotionEvent.ACTION_UP, 10f + dx, 10f + dy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun toolbarIsDraggedInsideTheDisplayAndRestored() {
        val service = start()
        // Right after start, the toolbar is the only overlay window.
        val toolbar = windows(service).single()
        val params = toolbar.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        val (x, y) = params.x to params.y
        drag(toolbar, 40f, 30f)
        // A small drag moves the window by exactly the finger's offset.
        assertEquals(x + 40 to y + 30, params.x to params.y)
        val space = service.displaySpace.snapshot()
        // A drag far past the display edge must leave the toolbar fully inside the display.
        drag(toolbar, 100_000f, 100_000f)
        assertTrue(params.x + toolbar.width <= space.width && params.y + toolbar.height <= space.height)
        // The clamped position is what gets saved, under toolbar_x and toolbar_y.
        assertEquals(params.x to params.y, service.prefs.getInt("toolbar_x", -1) to service.prefs.getInt("toolbar_y", -1))
        service.onDestroy()
        // A new service reads the saved position back after the first one is destroyed.
        val restored = windows(start()).single().layoutParams as WindowManager.LayoutParams
        assertEquals(params.x to params.y, restored.x to restored.y)
    }

    @Test
    fun configurationOpensScanHandlesAndRefusesEditsWhileRunning() {
        val service = start()
        service.showConfiguration()
        val panel = windows(service).last()
        assertTrue(texts(panel).containsAll(listOf("Cấu hình", "Điểm", "Profile", "Vùng quét")))
        find(panel, "Vùng quét")!!.performClick()
        val handles = service.activeScanHandleBounds()
        assertEquals(4, handles.size)
        // Checks every pair of handles for overlapping rectangles. The inequalities are strict, so
        // handles that only share an edge pass.
        assertTrue(handles.indices.all { a -> handles.indices.none { b -> a < b &&
            handles[a].x < handles[b].x + handles[b].width && handles[b].x < handles[a].x + handles[a].width &&
            handles[a].y < handles[b].y + handles[b].height && handles[b].y < handles[a].y + handles[a].height } })
        // The outer bottom-right handle is dragged up-left; the release saves the working scan.
        val before = ProfileScanStorage.current(service.prefs.all).outer.right
        // After the scan section opens, the third window from the end is the handle the comment
        // above names.
        val handle = windows(service).let { it[it.size - 3] }
        val (width, _) = service.getRealScreenSize()
        touch(handle, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(handle, MotionEvent.ACTION_MOVE, width * (before - 0.1f), 500f)
        touch(handle, MotionEvent.ACTION_UP, width * (before - 0.1f), 500f)
        // The saved right edge drops by the dragged 0.1 of the screen width, within 0.01.
        assertEquals(before - 0.1f, ProfileScanStorage.current(service.prefs.all).outer.right, 0.01f)
        find(panel, "Vùng quét")!!.performClick()
        // Taken after the section's button is pressed again. It is the baseline the blocked press
        // below must not change.
        val count = windows(service).size
        // A pending start on its own is enough to block edits.
        service.pendingStart = true
        assertTrue(service.editBlocked())
        find(panel, "Vùng quét")!!.performClick()
        // The blocked press adds no windows and shows the toast instead.
        assertEquals(count, windows(service).size)
        assertEquals("Đang chạy Auto Boss: tắt Auto Boss trước khi sửa cấu hình.", ShadowToast.getTextOfLatestToast())
        // Losing capture ends both the run and the edit block.
        service.captureLost("Mất quyền chụp màn hình.")
        assertFalse(service.isRunning || service.editBlocked())
    }

    @Test
    fun autoBossSwitchWithoutLicenceShowsTheLicenseProblemAndStartsNoCapture() {
        val service = start()
        val switch = autoBossSwitch(service)
        switch.isChecked = true
        assertEquals(StartProblem.LICENSE.message, ShadowToast.getTextOfLatestToast())
        // The switch springs back unchecked, and no start is left pending.
        assertFalse(switch.isChecked || service.isRunning || service.pendingStart)
        assertEquals(SessionPhase.IDLE, service.session.phase)
        assertNull(shadowOf(service.application).nextStartedActivity)
        // Neither the capture permission activity nor a capture service was started.
        assertNull(shadowOf(service.application).nextStartedService)
    }

    @Test
    fun reportShowsTheCountsAndRefreshesEverySecond() {
        val service = start()
        service.bossCount = 2
        service.cycleCount = 5
        service.showActivityDataDialog()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val content = dialog.window!!.decorView
        assertTrue(texts(content).containsAll(listOf("2", "5", "0 phút", "0 phút/Boss")))
        service.bossCount = 3
        // One second of looper time refreshes the open dialog in place, without reopening it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(content).contains("3"))
    }

    /**
     * Collects every view of type below view, depth-first in child order. The point dialog relies
     * on this order to take its first two EditTexts as delay and text.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { all(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Opens a section of the configuration panel and returns its panel. */
    private fun section(service: OverlayService, name: String): View {
        // The panel is opened first each time, so the named section button is on the window that
        // was added last.
        service.showConfiguration()
        find(windows(service).last(), name)!!.performClick()
        return windows(service).last()
    }

    /** Adds a point from the configuration panel's points section and shows it on screen. */
    private fun addShownPoint(service: OverlayService): View {
        val panel = section(service, "Điểm")
        find(panel, "Thêm điểm")!!.performClick()
        find(panel, "Hiện/ẩn điểm")!!.performClick()
        // The first point added is keyed "1".
        return service.pointViews.getValue("1")
    }

    @Test
    fun pointDialogSavesDelayAndPassword() {
        AndroidKeyStoreStandIn.install()
        val service = start()
        val point = addShownPoint(service)
        assertEquals(1, service.prefs.getInt("manual_point_count", 0))
        touch(point, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(point, MotionEvent.ACTION_UP, 5f, 5f)
        val content = ShadowDialog.getLatestDialog().window!!.decorView
        // The delay field comes before the text field in the dialog's view order.
        val (delay, text) = all(content, EditText::class.java)
        delay.setText("1500")
        all(content, Spinner::class.java).single().setSelection(PointOperationEditPolicy.Operation.PASSWORD.ordinal)
        // Lets the spinner's selection reach its listener, so the PASSWORD hint below is shown.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PASSWORD V2: nhập rồi bấm OK, tiếp tục chuỗi Point.", texts(content).first { it.startsWith("PASSWORD") })
        text.setText("mk-123")
        find(content, "OK")!!.performClick()
        assertEquals(1500L, service.prefs.getLong("manual_point1_delay_ms", 0L))
        assertTrue(service.prefs.getBoolean("manual_point1_text_enabled", false))
        assertEquals(PointTextSecureStore.Entry(PointTextSecureStore.Kind.PASSWORD, "mk-123"),
            PointTextSecureStore(service).loadAt(service.pointTextKey(1)))
        // Opened again, the untouched field keeps the stored password.
        touch(point, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(point, MotionEvent.ACTION_UP, 5f, 5f)
        val again = ShadowDialog.getLatestDialog().window!!.decorView
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(again).contains("Đã lưu mật khẩu: ••••••"))
        find(again, "OK")!!.performClick()
        // Pressing OK with the field untouched closes the dialog and keeps the stored value.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("mk-123", PointTextSecureStore(service).loadAt(service.pointTextKey(1))!!.value)
        // Removed, the point takes its password along: the point added again has none.
        val points = section(service, "Điểm")
        find(points, "Bớt điểm cuối")!!.performClick()
        find(points, "Thêm điểm")!!.performClick()
        // The point re-added as number 1 starts without the removed point's password.
        assertNull(PointTextSecureStore(service).loadAt(service.pointTextKey(1)))
    }

    @Test
    fun slotsKeepTheirPointTextsAndALoadPutsThemBack() {
        AndroidKeyStoreStandIn.install()
        val service = start()
        val points = section(service, "Điểm")
        repeat(2) { find(points, "Thêm điểm")!!.performClick() }
        val store = PointTextSecureStore(service)
        val profiles = section(service, "Profile")
        for ((slot, text) in listOf(1 to "alpha", 2 to "beta", 3 to null)) {
            // Slot 3 is saved with point 2's text disabled while the store still holds "beta".
            // Loading that slot must leave no text, so the saved flag decides what comes back.
            service.prefs.edit().putBoolean("manual_point2_text_enabled", text != null).commit()
            text?.let { store.saveAt(service.pointTextKey(2), PointTextSecureStore.Kind.TEXT, it) }
            find(profiles, "Lưu vào ô $slot")!!.performClick()
        }
        find(profiles, "Nạp ô 1")!!.performClick()
        // Loading slot 1 restores "alpha" over the "beta" written later.
        assertEquals("alpha", store.loadAt(service.pointTextKey(2))!!.value)
        find(profiles, "Nạp ô 3")!!.performClick()
        assertNull(store.loadAt(service.pointTextKey(2)))
    }

    @Test
    fun aNewSessionStartsFromAnEmptyWorkingProfileAndKeepsTheSlots() {
        val service = start()
        find(section(service, "Điểm"), "Thêm điểm")!!.performClick()
        find(section(service, "Profile"), "Lưu vào ô 1")!!.performClick()
        service.onDestroy()
        // MainActivity ends the session on a real exit; the next overlay start enters a new one.
        WorkingProfileSession.state.requestEnd()
        val again = start()
        // The new session's working profile has no points, while slot 1 stays occupied.
        assertEquals(0, again.prefs.getInt("manual_point_count", -1))
        assertTrue(ProfileFileImport.occupied(again.prefs.all, 1))
        // The start uses up the reset request.
        assertFalse(WorkingProfileSession.state.needsReset())
    }

    @Test
    fun shownScanRegionFollowsALoadedSlot() {
        val service = start()
        find(section(service, "Điểm"), "Thêm điểm")!!.performClick()
        val profiles = section(service, "Profile")
        find(profiles, "Lưu vào ô 1")!!.performClick()
        section(service, "Vùng quét")
        val handle = windows(service).let { it[it.size - 3] }
        val (width, _) = service.getRealScreenSize()
        touch(handle, MotionEvent.ACTION_DOWN, 0f, 0f)
        // Moves the handle to half the screen width. This drag changes the working scan and leaves
        // slot 1 alone.
        touch(handle, MotionEvent.ACTION_MOVE, width * 0.5f, 500f)
        touch(handle, MotionEvent.ACTION_UP, width * 0.5f, 500f)
        find(profiles, "Nạp ô 1")!!.performClick()
        // A release after the load saves the region now shown, the slot's.
        touch(handle, MotionEvent.ACTION_DOWN, 0f, 0f)
        // A press and release with no move saves whatever region is shown at that moment.
        touch(handle, MotionEvent.ACTION_UP, 0f, 0f)
        // The saved working region equals slot 1's, so loading the slot also replaced the shown
        // handles.
        assertEquals(ProfileScanStorage.saved(service.prefs.all, 1).outer, ProfileScanStorage.current(service.prefs.all).outer)
    }

    @Test
    fun draggedPointCentreIsSavedOnlyWhenTheDisplayIsUnchanged() {
        val service = start()
        val point = addShownPoint(service)
        // Lets the point's first position settle and be saved before it is read as the baseline.
        shadowOf(Looper.getMainLooper()).idle()
        val x = service.prefs.getFloat("manual_point1_center_x", 0f)
        drag(point, 60f, 0f)
        // A 60 px drag moves the saved centre by 60, within 1.
        assertEquals(x + 60f, service.prefs.getFloat("manual_point1_center_x", 0f), 1f)
        // The display changes before the settled drag is saved: the new position is not kept.
        touch(point, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(point, MotionEvent.ACTION_MOVE, 70f, 10f)
        touch(point, MotionEvent.ACTION_UP, 70f, 10f)
        // The density changes before the looper runs the save, and changes back afterwards. The
        // save then sees a different display and keeps the old centre.
        service.displaySpace.context.resources.displayMetrics.densityDpi *= 2
        shadowOf(Looper.getMainLooper()).idle()
        service.displaySpace.context.resources.displayMetrics.densityDpi /= 2
        assertEquals(x + 60f, service.prefs.getFloat("manual_point1_center_x", 0f), 1f)
    }

    @Test
    fun importBroadcastReachesTheServiceAndLoadsTheWorkingProfile() {
        val service = start()
        val json = BuiltInProfileTemplates.read(service, ProfileTemplateMenu.Game.TIEU_NGAO)
        // The broadcast is limited to the app's own package. It carries a built-in template's
        // JSON.
        service.sendBroadcast(Intent(ProfileFileImport.ACTION).setPackage(service.packageName)
            .putExtra(ProfileFileImport.EXTRA_JSON, json))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ĐÃ NHẬP PROFILE", ShadowToast.getTextOfLatestToast())
        // The template loads one point, and the working profile passes the validity check.
        assertEquals(1, service.prefs.getInt("manual_point_count", 0))
        assertTrue(WorkingProfileStorage.valid(service.prefs.all))
    }
}
