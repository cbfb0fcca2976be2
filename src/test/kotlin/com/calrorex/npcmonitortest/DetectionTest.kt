/*
 * Detection on drawn frames through the capture path: a blue boss name with its attribute circle
 * goes CANDIDATE, CONFIRMED, ACCEPTED over consecutive frames, then a repeated frame is a
 * DUPLICATE_FRAME and the next one SUPPRESSED_COOLDOWN; an empty scene has NO_CANDIDATE and a
 * crowded one is OVER_BUDGET; each evaluated frame writes one observation line and export zips it.
 */
package com.calrorex.npcmonitortest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.calrorex.npcmonitortest.detection.Coordination
import com.calrorex.npcmonitortest.detection.TriggerStatus
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import android.os.Looper

/**
 * Runs the real AutoBossPipeline on bitmaps drawn at 1280x576 against a 2400x1080 display space, a
 * ratio of 1.875 on both axes, and checks each frame's Coordination status. Frames go through
 * BitmapCaptureImage, as the capture path hands them over.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetectionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same DisplaySpace is given to CaptureSessionState and to the pipeline's display
     * supplier, so frames are read against one display.
     */
    private val space = DisplaySpace(2400, 1080, 1, 440)
    /**
     * Filled by the pipeline's result listener. Its entries are read only after the main looper
     * has been idled.
     */
    private val results = mutableListOf<Coordination>()

    @Before
    fun start() {
        assertTrue(OpenCVLoader.initLocal())
        // Clears earlier observation files, so events0.jsonl holds only this test's lines and the
        // single-line check on the log can hold.
        File(context.noBackupFilesDir, "observation").deleteRecursively()
        CaptureSessionState.display = space
        val outer = ScanRegion(0.1f, 0.1f, 0.9f, 0.9f)
        // The outer region spans 10% to 90% of each axis, and the inner region is derived from it.
        // Every result passed to the listener is appended to results.
        AutoBossPipeline.start(context, 1L, outer, ScanRegion.centeredIn(outer), true, null, { space }, { false }) { results += it }
    }

    @After
    fun stop() = AutoBossPipeline.stop()

    /**
     * Every scene is a dark grey 1280x576 bitmap, so only what draw adds can become a candidate.
     */
    private fun scene(draw: Canvas.() -> Unit = {}): Bitmap =
        Bitmap.createBitmap(1280, 576, Bitmap.Config.ARGB_8888).apply { Canvas(this).apply { drawColor(Color.rgb(30, 30, 30)); draw() } }

    /**
     * A blue name with a white stroked circle 18 px to its left, at about the text's mid height.
     * At the 1.875 ratio, y 288 lands at 540, inside the asserted 520..560 band.
     */
    private val boss = scene {
        drawText("Boss Ma Vuong", 600f, 294f, Paint().apply { color = Color.rgb(40, 90, 255); textSize = 16f; isAntiAlias = true })
        drawCircle(582f, 288f, 8f, Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f; isAntiAlias = true })
    }

    /**
     * Blocks until the pipeline has evaluated the frame. offer must accept the image, or the !!
     * throws. The result is null for a frame the pipeline drops.
     */
    private fun frame(bitmap: Bitmap, time: Long): Coordination? = AutoBossPipeline.offer(BitmapCaptureImage(bitmap, time))!!.get()

    @Test
    fun bossNameIsConfirmedOverConsecutiveFramesThenAcceptedAndCooledDown() {
        // The same bitmap with timestamps 1, 2 and 3. Only the timestamp differs between frames,
        // so the status moves on by track, not by picture.
        val statuses = (1L..3L).map { frame(boss, it)!! }
        assertEquals(listOf(TriggerStatus.CANDIDATE, TriggerStatus.CONFIRMED, TriggerStatus.ACCEPTED), statuses.map { it.status })
        assertTrue(statuses.drop(1).all { it.trackingMatch })
        // The accepted box is the name, in screen pixels.
        val box = statuses.last().candidate!!.box
        assertTrue(box.centerX in 1150.0..1250.0 && box.centerY in 520.0..560.0)
        // Timestamp 3 again, with the same pixels: the repeated timestamp alone makes it a
        // duplicate.
        assertEquals(TriggerStatus.DUPLICATE_FRAME, frame(boss, 3)!!.status)
        // A new timestamp right after the accept still falls inside the cooldown.
        assertEquals(TriggerStatus.SUPPRESSED_COOLDOWN, frame(boss, 4)!!.status)
        shadowOf(Looper.getMainLooper()).idle()
        // The listener's third delivery is the accepted frame, so the frames arrive in order.
        assertEquals(TriggerStatus.ACCEPTED, results[2].status)
    }

    @Test
    fun emptySceneHasNoCandidateAndCrowdedSceneIsOverBudget() {
        assertEquals(TriggerStatus.NO_CANDIDATE, frame(scene(), 1)!!.status)
        val crowded = scene {
            val dot = Paint().apply { color = Color.rgb(40, 90, 255) }
            // There are 40 x 14 = 560 blue 4x4 squares at a 20 px pitch, covering x 200..984 and y
            // 100..384. That is far more candidates than the budget allows.
            for (x in 0 until 40) for (y in 0 until 14) drawRect(200f + x * 20, 100f + y * 20, 204f + x * 20, 104f + y * 20, dot)
        }
        assertEquals(TriggerStatus.OVER_BUDGET, frame(crowded, 2)!!.status)
    }

    @Test
    fun frameThroughCapturePathWritesOneObservationLineAndExportZipsIt() {
        // A frame of another capture size is stale and dropped unrecorded.
        assertNull(frame(Bitmap.createBitmap(640, 288, Bitmap.Config.ARGB_8888), 1))
        // The first frame at the session size is evaluated, so it is the one CANDIDATE line in the
        // log.
        frame(boss, 2)
        val log = File(context.noBackupFilesDir, "observation/events0.jsonl").readLines()
        assertEquals(1, log.size)
        assertTrue(log[0].contains("\"status\":\"CANDIDATE\""))
        // Exported as the overlay's action does: ProfileTransferActivity in observation mode and its picker.
        val zip = ByteArrayOutputStream()
        val target = Uri.parse("content://docs/observation.zip")
        // Whatever is written to the target Uri lands in the zip buffer, so the archive can be
        // read back from memory.
        shadowOf(context.contentResolver).registerOutputStream(target, zip)
        val intent = Intent(context, ProfileTransferActivity::class.java)
            .putExtra(ProfileTransferActivity.EXTRA_MODE, ProfileTransferActivity.MODE_OBSERVATION)
        val activity = Robolectric.buildActivity(ProfileTransferActivity::class.java, intent).setup().get()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the document picker as a user would, with the target Uri, which makes the
        // activity write the observation zip.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        val names = ZipInputStream(zip.toByteArray().inputStream()).use { generateSequence { it.nextEntry?.name }.toList() }
        assertTrue(names.toString(), "events0.jsonl" in names && "slot0_boxes.jpg" in names)
    }

    @Test
    @Config(qualifiers = "w2400dp-h1080dp-mdpi")
    fun acceptedTriggerOfARunClicksTheWorkingPointsInOrderAndCounts() = withRun { service, gesture ->
        assertTrue(service.isRunning)
        CaptureSessionState.display = service.displaySpace.snapshot()
        (1L..3L).forEach { frame(boss, it) }
        val looper = shadowOf(Looper.getMainLooper())
        val gestures = shadowOf(gesture).gesturesDispatched
        looper.idleFor(Duration.ofMillis(299))
        assertEquals(0, gestures.size)
        // The first tap is due at exactly 300 ms: nothing at 299 ms, one gesture 1 ms later.
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(1, gestures.size)
        gestures[0].callback().onCompleted(gestures[0].description())
        // The second tap comes only after the first gesture reports completion, and then 100 ms
        // later.
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(2, gestures.size)
        gestures[1].callback().onCompleted(gestures[1].description())
        looper.idle()
        // Each tap's stroke path bounds give its position. The left/top of a tap path is the
        // tapped point.
        val taps = gestures.map { android.graphics.RectF().also { r -> it.description().getStroke(0).path.computeBounds(r, true) } }
        // On the mdpi 2400x1080 qualifiers, one dp is one pixel, so these are both view and screen
        // coordinates.
        assertEquals(listOf(600f to 540f, 1800f to 270f), taps.map { it.left to it.top })
        val report = ActivityReportView(service).also { OverlayService.refreshActivityData(service, it) }
        assertEquals(listOf("1", "1"), viewTexts(report).filter { it == "1" })
        assertEquals(1 to 1, service.bossCount to service.cycleCount)
    }
}
