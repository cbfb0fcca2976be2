package com.calrorex.npcmonitortest

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {
    private fun start(): OverlayService = Robolectric.buildService(OverlayService::class.java).create().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    private fun windows(service: OverlayService): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(service.displaySpace.windowManager).views

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(view: View, text: String): TextView? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun drag(view: View, dx: Float, dy: Float) {
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_MOVE, 10f + dx, 10f + dy)
        touch(view, MotionEvent.ACTION_UP, 10f + dx, 10f + dy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun toolbarIsDraggedInsideTheDisplayAndRestored() {
        val service = start()
        val toolbar = windows(service).single()
        val params = toolbar.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        val (x, y) = params.x to params.y
        drag(toolbar, 40f, 30f)
        assertEquals(x + 40 to y + 30, params.x to params.y)
        val space = service.displaySpace.snapshot()
        drag(toolbar, 100_000f, 100_000f)
        assertTrue(params.x + toolbar.width <= space.width && params.y + toolbar.height <= space.height)
        assertEquals(params.x to params.y, service.prefs.getInt("toolbar_x", -1) to service.prefs.getInt("toolbar_y", -1))
        service.onDestroy()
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
        assertTrue(handles.indices.all { a -> handles.indices.none { b -> a < b &&
            handles[a].x < handles[b].x + handles[b].width && handles[b].x < handles[a].x + handles[a].width &&
            handles[a].y < handles[b].y + handles[b].height && handles[b].y < handles[a].y + handles[a].height } })
        // The outer bottom-right handle is dragged up-left; the release saves the working scan.
        val before = ProfileScanStorage.current(service.prefs.all).outer.right
        val handle = windows(service).let { it[it.size - 3] }
        val (width, _) = service.getRealScreenSize()
        touch(handle, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(handle, MotionEvent.ACTION_MOVE, width * (before - 0.1f), 500f)
        touch(handle, MotionEvent.ACTION_UP, width * (before - 0.1f), 500f)
        assertEquals(before - 0.1f, ProfileScanStorage.current(service.prefs.all).outer.right, 0.01f)
        find(panel, "Vùng quét")!!.performClick()
        val count = windows(service).size
        service.pendingStart = true
        assertTrue(service.editBlocked())
        find(panel, "Vùng quét")!!.performClick()
        assertEquals(count, windows(service).size)
        assertEquals("Đang chạy Auto Boss: tắt Auto Boss trước khi sửa cấu hình.", ShadowToast.getTextOfLatestToast())
        service.captureLost("Mất quyền chụp màn hình.")
        assertFalse(service.isRunning || service.editBlocked())
    }

    @Test
    fun autoBossSwitchWithoutLicenceShowsTheLicenseProblemAndStartsNoCapture() {
        val service = start()
        val switch = autoBossSwitch(service)
        switch.isChecked = true
        assertEquals(StartProblem.LICENSE.message, ShadowToast.getTextOfLatestToast())
        assertFalse(switch.isChecked || service.isRunning || service.pendingStart)
        assertEquals(SessionPhase.IDLE, service.session.phase)
        assertNull(shadowOf(service.application).nextStartedActivity)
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(texts(content).contains("3"))
    }
}
