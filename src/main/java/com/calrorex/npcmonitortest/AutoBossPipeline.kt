/*
 * Runs Auto Boss detection on captured frames, off the UI thread. start opens a run for the scan
 * regions of the working profile; offer takes each captured Image (CaptureSessionState's
 * ImageReader calls it) and drops it while the previous frame is still being evaluated. On the
 * worker thread a frame of a display other than the one the capture was sized for is dropped
 * (DisplaySpace.acceptsFrame); otherwise OpenCvDualFrame.prepare makes the masks, the OUTER
 * detector runs on the outer region and the INNER one on the inner region when it is enabled,
 * TriggerCoordinator decides, ObservationRecorder logs the frame, and onResult gets the
 * Coordination on the main thread (ACCEPTED is the trigger). The outer region of each evaluated
 * frame also goes, shrunk to 64x64, to the manager's active sampler (ManagerSamplerBridge).
 * innerEnabled says whether the inner pass runs for a profile's setting.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.calrorex.npcmonitortest.detection.BossBox
import com.calrorex.npcmonitortest.detection.BossDetectorConfig
import com.calrorex.npcmonitortest.detection.CircleMarkerFinder
import com.calrorex.npcmonitortest.detection.CoordinatedCandidate
import com.calrorex.npcmonitortest.detection.CoordinatedDetectorResult
import com.calrorex.npcmonitortest.detection.Coordination
import com.calrorex.npcmonitortest.detection.DetectorResult
import com.calrorex.npcmonitortest.detection.DetectorSource
import com.calrorex.npcmonitortest.detection.MaskBossDetector
import com.calrorex.npcmonitortest.detection.MaskView
import com.calrorex.npcmonitortest.detection.NpcMarker
import com.calrorex.npcmonitortest.detection.OpenCvDualFrame
import com.calrorex.npcmonitortest.detection.PixelRoi
import com.calrorex.npcmonitortest.detection.RoiProjection
import com.calrorex.npcmonitortest.detection.TriggerCoordinator
import com.calrorex.npcmonitortest.manager.ManagerPixelRect
import com.calrorex.npcmonitortest.manager.ManagerSamplerBridge
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

object AutoBossPipeline {
    /** Long side of the captured frames, e.g. 720x1280; the analysis masks are twice that. */
    const val CAPTURE_LONG_SIDE = 1280

    fun innerEnabled(enabled: Boolean): Boolean = enabled

    private class Run(
        context: Context,
        val generation: Long,
        val outer: ScanRegion,
        val inner: ScanRegion,
        val innerOn: Boolean,
        val viewport: DisplayViewport?,
        val display: () -> DisplaySpace?,
        val executing: () -> Boolean,
        val onResult: (Coordination) -> Unit,
    ) {
        val config = BossDetectorConfig()
        val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "auto-boss-pipeline") }
        val frame = OpenCvDualFrame(config)
        val circles = CircleMarkerFinder(config)
        val outerDetector = MaskBossDetector(config, DetectorSource.OUTER)
        val innerDetector = MaskBossDetector(config, DetectorSource.INNER)
        val coordinator = TriggerCoordinator()
        val recorder = ObservationRecorder(context)
        val busy = AtomicBoolean(false)
        var frames = 0L
        var images = 0L
    }

    @Volatile private var run: Run? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Starts a run (ending any earlier one). outer and inner are ratios of viewport, given in
     * screen pixels (the whole screen when null); display gives the current DisplaySpace;
     * executing is true while a click sequence runs.
     */
    fun start(
        context: Context, generation: Long, outer: ScanRegion, inner: ScanRegion, innerEnabled: Boolean,
        viewport: DisplayViewport?, display: () -> DisplaySpace?, executing: () -> Boolean,
        onResult: (Coordination) -> Unit,
    ) {
        stop()
        run = Run(context.applicationContext, generation, outer, inner, innerEnabled, viewport, display, executing, onResult)
    }

    /** drained runs (on the worker, or at once when no run is open) once the native frame work is released. */
    fun stop(drained: () -> Unit = {}) {
        val old = run ?: return drained()
        run = null
        old.worker.execute { old.frame.close(); old.circles.close(); drained() }
        old.worker.shutdown()
    }

    /**
     * Takes ownership of image. Returns the pending evaluation (its value is null for a stale
     * frame), or null when the frame was dropped.
     */
    fun offer(image: Image): Future<Coordination?>? {
        val current = run
        if (current == null || !current.busy.compareAndSet(false, true)) {
            image.close()
            return null
        }
        return try {
            current.worker.submit<Coordination?> {
                try { evaluate(current, image) } finally { current.busy.set(false) }
            }
        } catch (stopped: RejectedExecutionException) {
            image.close()
            current.busy.set(false)
            null
        }
    }

    private fun evaluate(run: Run, image: Image): Coordination? {
        val width = image.width
        val height = image.height
        val timestamp = image.timestamp
        val space = run.display()
        try {
            if (space == null || !space.acceptsFrame(CaptureSessionState.display, width, height, CAPTURE_LONG_SIDE)) return null
            run.frame.prepare(image)
        } finally {
            image.close()
        }
        // Screen pixels per capture pixel.
        val scale = space.width.toDouble() / width
        val viewport = run.viewport?.let { BossBox(it.left / scale, it.top / scale, it.width / scale, it.height / scale) }
            ?: BossBox(0.0, 0.0, width.toDouble(), height.toDouble())
        val outerRoi = RoiProjection.project(run.outer, viewport, width, height)
        val innerRoi = RoiProjection.project(run.inner, viewport, width, height)
        sample(run, outerRoi)
        run.circles.prepare(run.frame.analysisRgb)
        val queries = LinkedHashMap<BossBox, List<NpcMarker>>()
        fun attribute(roi: PixelRoi) = { local: BossBox ->
            val global = local.copy(x = local.x + roi.x, y = local.y + roi.y)
            val found = run.circles.query(global)
            queries[global] = found
            found.map { it.copy(box = it.box.copy(x = it.box.x - roi.x, y = it.box.y - roi.y)) }
        }
        fun crop(mask: MaskView, roi: PixelRoi) = mask.crop(roi.x, roi.y, roi.width, roi.height)
        val outerBlue = crop(run.frame.blue, outerRoi)
        var startedAt = System.nanoTime()
        val outer = run.outerDetector.detect(outerBlue, crop(run.frame.green, outerRoi), attribute = attribute(outerRoi))
        val outerMs = (System.nanoTime() - startedAt) / 1_000_000.0
        startedAt = System.nanoTime()
        val inner = if (innerEnabled(run.innerOn)) {
            run.innerDetector.detect(
                crop(run.frame.blue, innerRoi), crop(run.frame.green, innerRoi), outerBlue,
                innerRoi.x - outerRoi.x, innerRoi.y - outerRoi.y, attribute(innerRoi),
            )
        } else DetectorResult(DetectorSource.INNER, emptyList(), emptyList(), 0)
        val innerMs = (System.nanoTime() - startedAt) / 1_000_000.0
        // Local analysis boxes to screen pixels: add the region origin, halve, then scale.
        fun coordinated(result: DetectorResult, roi: PixelRoi) = CoordinatedDetectorResult(
            result.source, result.status,
            result.candidates.map {
                val s = scale / 2.0
                CoordinatedCandidate(result.source, BossBox((it.box.x + roi.x) * s, (it.box.y + roi.y) * s, it.box.width * s, it.box.height * s), it.pixels)
            },
        )
        val outcome = run.coordinator.coordinate(
            timestamp, SystemClock.uptimeMillis(), run.executing(),
            coordinated(outer, outerRoi),
            if (innerEnabled(run.innerOn)) coordinated(inner, innerRoi) else null,
        )
        run.recorder.record(
            ++run.frames, run.generation, outer, inner, outcome, outerRoi, innerRoi, width, height, outerMs, innerMs, queries,
        )
        outcome.candidate?.let { saveImages(run, outcome, outerRoi, innerRoi, it.box, scale) }
        main.post { if (this.run === run) run.onResult(outcome) }
        return outcome
    }

    /**
     * A frame with a candidate keeps its pictures in the store's twelve rotating image slots: the
     * whole frame, both regions, and the frame with the candidate's box drawn.
     */
    private fun saveImages(run: Run, outcome: Coordination, outerRoi: PixelRoi, innerRoi: PixelRoi, box: BossBox, scale: Double) {
        val slot = (run.images++ % 12).toInt()
        val store = run.recorder.store
        store.beginImageGroup(slot, JSONObject().put("frame", run.frames).put("generation", run.generation)
            .put("status", outcome.status.name).toString())
        val bgr = Mat().also { Imgproc.cvtColor(run.frame.rgb, it, Imgproc.COLOR_RGB2BGR) }
        fun jpeg(mat: Mat) = MatOfByte().also { Imgcodecs.imencode(".jpg", mat, it) }.toArray()
        fun region(roi: PixelRoi) = bgr.submat(halved(roi)).let { part -> try { jpeg(part) } finally { part.release() } }
        try {
            store.image(slot, "full", jpeg(bgr))
            store.image(slot, "outer", region(outerRoi))
            store.image(slot, "inner", region(innerRoi))
            Imgproc.rectangle(bgr, Rect((box.x / scale).toInt(), (box.y / scale).toInt(), (box.width / scale).toInt(), (box.height / scale).toInt()),
                Scalar(0.0, 0.0, 255.0), 2)
            store.image(slot, "boxes", jpeg(bgr))
        } finally {
            bgr.release()
        }
    }

    /** A region of analysis pixels as the rect of the captured rgb, which is half their size. */
    private fun halved(roi: PixelRoi) = Rect(roi.x / 2, roi.y / 2, (roi.width / 2).coerceAtLeast(1), (roi.height / 2).coerceAtLeast(1))

    /** The outer region (analysis pixels, so halved into rgb) as 64x64 cells for the manager's sampler. */
    private fun sample(run: Run, roi: PixelRoi) {
        val sampler = ManagerSamplerBridge.active() ?: return
        val region = run.frame.rgb.submat(halved(roi))
        val cells = Mat()
        try {
            Imgproc.resize(region, cells, Size(64.0, 64.0), 0.0, 0.0, Imgproc.INTER_AREA)
        } finally {
            region.release()
        }
        val rgb = ByteArray(64 * 64 * 3).also { cells.get(0, 0, it) }
        cells.release()
        val pixels = IntArray(64 * 64) { i -> Color.rgb(rgb[i * 3].toInt() and 0xFF, rgb[i * 3 + 1].toInt() and 0xFF, rgb[i * 3 + 2].toInt() and 0xFF) }
        sampler.offer(Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888), ManagerPixelRect(0, 0, 64, 64), run.generation)
    }
}
